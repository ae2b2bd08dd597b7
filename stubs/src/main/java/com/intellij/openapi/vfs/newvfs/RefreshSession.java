// Stand-in for the host: a batch of files refreshed together; no file system here to refresh.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

public class RefreshSession {
  private final Runnable myFinishRunnable;

  RefreshSession(@Nullable Runnable finishRunnable) {
    myFinishRunnable = finishRunnable;
  }

  public void addAllFiles(@NotNull Collection<? extends VirtualFile> files) {
  }

  /** The refresh is over at once and the finish runnable runs. */
  public void launch() {
    if (myFinishRunnable != null) myFinishRunnable.run();
  }
}
