// Stand-in for the host: queues refreshes of virtual files.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

public class RefreshQueue {
  private static final RefreshQueue INSTANCE = new RefreshQueue();

  public static @NotNull RefreshQueue getInstance() {
    return INSTANCE;
  }

  /** No file system here to refresh: the refresh is over at once and the finish runnable runs. */
  public void refresh(boolean async, boolean recursive, @Nullable Runnable finishRunnable, VirtualFile @NotNull ... files) {
    refresh(async, recursive, finishRunnable, java.util.Arrays.asList(files));
  }

  public @NotNull RefreshSession createSession(boolean async, boolean recursive, @Nullable Runnable finishRunnable,
                                               @NotNull com.intellij.openapi.application.ModalityState state) {
    return new RefreshSession(finishRunnable);
  }

  public void refresh(boolean async, boolean recursive, @Nullable Runnable finishRunnable, @NotNull Collection<? extends VirtualFile> files) {
    if (finishRunnable != null) finishRunnable.run();
  }
}
