// Stand-in for the host: the local file system; it hands its changes to the listeners added here.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalFileSystem extends VirtualFileSystem {
  private static final LocalFileSystem ourInstance = new LocalFileSystem();
  private final List<VirtualFileListener> myListeners = new CopyOnWriteArrayList<>();

  public static LocalFileSystem getInstance() {
    return ourInstance;
  }

  @Override
  public @NotNull String getProtocol() {
    return "file";
  }

  public void addVirtualFileListener(@NotNull VirtualFileListener listener) {
    myListeners.add(listener);
  }

  public void removeVirtualFileListener(@NotNull VirtualFileListener listener) {
    myListeners.remove(listener);
  }

  /** No virtual file system here. */
  public @org.jetbrains.annotations.Nullable VirtualFile findFileByPath(@NotNull String path) {
    return null;
  }

  /** The file at a path if already known (no virtual file system here: none). */
  public @org.jetbrains.annotations.Nullable VirtualFile findFileByPathIfCached(@NotNull String path) {
    return null;
  }

  /** The file at a path (no virtual file system here: none). */
  public VirtualFile refreshAndFindFileByPath(@NotNull String path) {
    return null;
  }

  /** No virtual file system here. */
  public @org.jetbrains.annotations.Nullable VirtualFile findFileByIoFile(@NotNull java.io.File file) {
    return null;
  }

  /** No virtual file system here. */
  public @org.jetbrains.annotations.Nullable VirtualFile refreshAndFindFileByIoFile(@NotNull java.io.File file) {
    return null;
  }

  /** Rereads the files (nothing to reread here) and then runs the finish callback. */
  public void refreshFiles(@NotNull Iterable<? extends VirtualFile> files, boolean async, boolean recursive, @org.jetbrains.annotations.Nullable Runnable onFinish) {
    if (onFinish != null) onFinish.run();
  }

  /** Brings the file system's view up to date (nothing to refresh here). */
  public void refresh(boolean asynchronous) {
  }
}
