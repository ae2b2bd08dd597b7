// Stand-in for the host: the local file system, read and written on the real disk (no caches); it hands its changes to the
// listeners added here.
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

  /** The file or directory at the path on disk, or null when there is none. */
  @Override
  public @org.jetbrains.annotations.Nullable VirtualFile findFileByPath(@NotNull String path) {
    if (path.isEmpty()) return null;
    java.nio.file.Path file = java.nio.file.Path.of(path).toAbsolutePath().normalize();
    return java.nio.file.Files.exists(file) ? new DiskFile(file) : null;
  }

  /** The file at a path if already known (nothing is kept here: none). */
  public @org.jetbrains.annotations.Nullable VirtualFile findFileByPathIfCached(@NotNull String path) {
    return null;
  }

  /** The file at a path, as the disk has it now. */
  @Override
  public VirtualFile refreshAndFindFileByPath(@NotNull String path) {
    return findFileByPath(path);
  }

  public @org.jetbrains.annotations.Nullable VirtualFile findFileByIoFile(@NotNull java.io.File file) {
    return findFileByPath(file.getAbsolutePath());
  }

  public @org.jetbrains.annotations.Nullable VirtualFile refreshAndFindFileByIoFile(@NotNull java.io.File file) {
    return findFileByIoFile(file);
  }

  @Override
  public @org.jetbrains.annotations.Nullable java.nio.file.Path getNioPath(@NotNull VirtualFile file) {
    return file instanceof DiskFile ? ((DiskFile)file).myPath : null;
  }

  /** Rereads the files (nothing to reread here) and then runs the finish callback. */
  public void refreshFiles(@NotNull Iterable<? extends VirtualFile> files, boolean async, boolean recursive, @org.jetbrains.annotations.Nullable Runnable onFinish) {
    if (onFinish != null) onFinish.run();
  }

  /** Brings the file system's view up to date (nothing to refresh here). */
  public void refresh(boolean asynchronous) {
  }

  /** The ids of the files' paths, given in the order they are first asked. */
  private static final java.util.Map<java.nio.file.Path, Integer> ourIds = new java.util.HashMap<>();

  /** A file or directory on disk, read anew at every call; two files over one path are equal and have one id. */
  private static final class DiskFile extends VirtualFile implements VirtualFileWithId {
    private final java.nio.file.Path myPath;

    DiskFile(@NotNull java.nio.file.Path path) {
      myPath = path;
    }

    @Override
    public @NotNull String getName() {
      java.nio.file.Path name = myPath.getFileName();
      return name == null ? getPath() : name.toString();
    }

    @Override
    public @NotNull String getPath() {
      return myPath.toString().replace(java.io.File.separatorChar, '/');
    }

    @Override
    public VirtualFile getParent() {
      java.nio.file.Path parent = myPath.getParent();
      return parent == null ? null : new DiskFile(parent);
    }

    @Override
    public VirtualFile[] getChildren() {
      if (!isDirectory()) return EMPTY_ARRAY;
      try (java.util.stream.Stream<java.nio.file.Path> children = java.nio.file.Files.list(myPath)) {
        return children.sorted().map(DiskFile::new).toArray(VirtualFile[]::new);
      }
      catch (java.io.IOException e) {
        return EMPTY_ARRAY;
      }
    }

    @Override
    public @org.jetbrains.annotations.Nullable VirtualFile findChild(@NotNull String name) {
      java.nio.file.Path child = myPath.resolve(name).normalize();
      return java.nio.file.Files.exists(child) && myPath.equals(child.getParent()) ? new DiskFile(child) : null;
    }

    @Override
    public boolean isDirectory() {
      return java.nio.file.Files.isDirectory(myPath);
    }

    @Override
    public boolean isValid() {
      return java.nio.file.Files.exists(myPath);
    }

    @Override
    public long getTimeStamp() {
      return myPath.toFile().lastModified();
    }

    @Override
    public long getLength() {
      return myPath.toFile().length();
    }

    @Override
    public byte @NotNull [] contentsToByteArray() throws java.io.IOException {
      return java.nio.file.Files.readAllBytes(myPath);
    }

    @Override
    public @org.jetbrains.annotations.Nullable com.intellij.openapi.fileTypes.FileType getFileType() {
      return com.intellij.openapi.fileTypes.FileTypeRegistry.getInstance().getFileTypeByFileName(getName());
    }

    @Override
    public boolean isInLocalFileSystem() {
      return true;
    }

    @Override
    public VirtualFileSystem getFileSystem() {
      return getInstance();
    }

    @Override
    public @NotNull VirtualFile findOrCreateChildData(Object requestor, @NotNull String name) throws java.io.IOException {
      VirtualFile child = findChild(name);
      return child != null ? child : createChildData(requestor, name);
    }

    @Override
    public @NotNull VirtualFile createChildData(Object requestor, @NotNull String name) throws java.io.IOException {
      return new DiskFile(java.nio.file.Files.createFile(myPath.resolve(name)));
    }

    /** Deletes the file, or the directory with all it holds. */
    @Override
    public void delete(Object requestor) throws java.io.IOException {
      try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(myPath)) {
        for (java.nio.file.Path file : (Iterable<java.nio.file.Path>)files.sorted(java.util.Comparator.reverseOrder())::iterator) {
          java.nio.file.Files.delete(file);
        }
      }
    }

    @Override
    public int getId() {
      synchronized (ourIds) {
        return ourIds.computeIfAbsent(myPath, path -> ourIds.size() + 1);
      }
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof DiskFile && myPath.equals(((DiskFile)o).myPath);
    }

    @Override
    public int hashCode() {
      return myPath.hashCode();
    }
  }
}
