// Stand-in for the host: the virtual file systems; it also counts file changes.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.ModificationTracker;
import org.jetbrains.annotations.NotNull;

public class VirtualFileManager implements ModificationTracker {
  private static final VirtualFileManager INSTANCE = new VirtualFileManager();

  public static @NotNull VirtualFileManager getInstance() {
    return INSTANCE;
  }

  /** The file system of the protocol: the local one for "file", none for others here. */
  public @org.jetbrains.annotations.Nullable VirtualFileSystem getFileSystem(@org.jetbrains.annotations.Nullable String protocol) {
    return LocalFileSystem.getInstance().getProtocol().equals(protocol) ? LocalFileSystem.getInstance() : null;
  }

  /** "protocol://path". */
  public static @NotNull String constructUrl(@NotNull String protocol, @NotNull String path) {
    return protocol + "://" + path;
  }

  /** Adds a listener of file changes until the parent is disposed (no file events are sent here). */
  public void addVirtualFileListener(@NotNull VirtualFileListener listener, @NotNull com.intellij.openapi.Disposable parentDisposable) {
  }

  @Override
  public long getModificationCount() {
    return 0;
  }

  public @org.jetbrains.annotations.Nullable VirtualFile findFileByNioPath(@NotNull java.nio.file.Path path) {
    return LocalFileSystem.getInstance().findFileByPath(path.toString());
  }

  /** Counts changes of the file tree's structure (creations, deletions, moves, renames). */
  public static final com.intellij.openapi.util.ModificationTracker VFS_STRUCTURE_MODIFICATIONS = () -> 0;

  public static final com.intellij.util.messages.Topic<com.intellij.openapi.vfs.newvfs.BulkFileListener> VFS_CHANGES =
    com.intellij.util.messages.Topic.create("NewVirtualFileSystem changes", com.intellij.openapi.vfs.newvfs.BulkFileListener.class);

  /** The file after a refresh of its path. */
  public @org.jetbrains.annotations.Nullable VirtualFile refreshAndFindFileByNioPath(@NotNull java.nio.file.Path path) {
    return findFileByNioPath(path);
  }

  /** The file at a URL: a file: URL's file on disk (none for other protocols here). */
  public @org.jetbrains.annotations.Nullable VirtualFile findFileByUrl(@NotNull String url) {
    return url.startsWith("file://") ? LocalFileSystem.getInstance().findFileByPath(VfsUtilCore.urlToPath(url)) : null;
  }

  /** The file at a URL after a refresh of it. */
  public @org.jetbrains.annotations.Nullable VirtualFile refreshAndFindFileByUrl(@NotNull String url) {
    return findFileByUrl(url);
  }
}
