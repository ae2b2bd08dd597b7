// Stand-in for the host: virtual file helpers.
package com.intellij.openapi.vfs;

import java.io.IOException;

public class VfsUtil extends VfsUtilCore {
  /** The relative path from a file or directory to another file, or null when there is none. */
  public static @org.jetbrains.annotations.Nullable String getPath(@org.jetbrains.annotations.NotNull VirtualFile src,
                                                                  @org.jetbrains.annotations.NotNull VirtualFile dst, char separatorChar) {
    return findRelativePath(src, dst, separatorChar);
  }

  /** Writes the text into the file on disk in the file's charset (a file in memory only is left as it is). */
  public static void saveText(VirtualFile file, String text) throws IOException {
    if (file.isInLocalFileSystem()) java.nio.file.Files.writeString(java.nio.file.Path.of(file.getPath()), text, file.getCharset());
  }

  /** The directory, made with its parents when missing. */
  public static @org.jetbrains.annotations.Nullable VirtualFile createDirectoryIfMissing(@org.jetbrains.annotations.NotNull String directoryPath)
    throws java.io.IOException {
    return createDirectories(directoryPath);
  }

  public static VirtualFile findFileByIoFile(java.io.File file, boolean refreshIfNeeded) {
    return LocalFileSystem.getInstance().findFileByIoFile(file);
  }

  /** The directory, made with its parents on disk when missing. */
  public static @org.jetbrains.annotations.NotNull VirtualFile createDirectories(@org.jetbrains.annotations.NotNull String directoryPath) throws IOException {
    java.nio.file.Path directory = java.nio.file.Files.createDirectories(java.nio.file.Path.of(directoryPath));
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(directory.toString());
    if (file == null) throw new IOException("Cannot create " + directoryPath);
    return file;
  }

  /**
   * The file of a URL; a resource that the file systems do not hold but that opens (e.g. a jar entry) is a file in memory of
   * that name holding what it reads (as UTF-8 text).
   */
  public static @org.jetbrains.annotations.Nullable VirtualFile findFileByURL(@org.jetbrains.annotations.NotNull java.net.URL url) {
    try {
      VirtualFile file = "file".equals(url.getProtocol()) ? findFile(java.nio.file.Paths.get(url.toURI()), false) : null;
      if (file != null) return file;
      String name = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
      try (java.io.InputStream stream = url.openStream()) {
        return new com.intellij.testFramework.LightVirtualFile(name, com.intellij.openapi.fileTypes.FileTypeRegistry.getInstance().getFileTypeByFileName(name),
                                                               new String(stream.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
      }
    }
    catch (java.net.URISyntaxException | java.io.IOException e) {
      return null;
    }
  }

  public static @org.jetbrains.annotations.Nullable VirtualFile findFile(@org.jetbrains.annotations.NotNull java.nio.file.Path path, boolean refreshIfNeeded) {
    return VirtualFileManager.getInstance().findFileByNioPath(path);
  }

  /** The file reached from fromFile by the path's components ("." stays, ".." goes up), or null. */
  public static @org.jetbrains.annotations.Nullable VirtualFile findRelativeFile(@org.jetbrains.annotations.Nullable VirtualFile fromFile,
                                                                               String @org.jetbrains.annotations.NotNull ... relativePath) {
    VirtualFile file = fromFile;
    for (String component : relativePath) {
      if (file == null) return null;
      if (component.isEmpty() || component.equals(".")) continue;
      file = component.equals("..") ? file.getParent() : file.findChild(component);
    }
    return file;
  }

  /** Marks the files dirty for the next refresh; hands back the files given (no file system here to walk). */
  public static @org.jetbrains.annotations.NotNull java.util.List<VirtualFile> markDirty(boolean recursive, boolean reloadChildren, VirtualFile... files) {
    java.util.List<VirtualFile> result = new java.util.ArrayList<>();
    for (VirtualFile file : files) if (file != null) result.add(file);
    return result;
  }

  public static VirtualFile @org.jetbrains.annotations.NotNull [] getChildren(@org.jetbrains.annotations.NotNull VirtualFile dir) {
    VirtualFile[] children = dir.getChildren();
    return children == null ? new VirtualFile[0] : children;
  }

  /** Marks the files dirty and refreshes them; no file system cache here, so nothing to do. */
  public static void markDirtyAndRefresh(boolean async, boolean recursive, boolean reloadChildren, VirtualFile... files) {
  }

  /** The same for files given by their paths; nothing to do either. */
  public static void markDirtyAndRefresh(boolean async, boolean recursive, boolean reloadChildren, java.io.File... files) {
  }

  /** The URL or path up to the last slash; null when there is none. */
  public static @org.jetbrains.annotations.Nullable String getParentDir(@org.jetbrains.annotations.Nullable String url) {
    if (url == null) return null;
    int index = url.lastIndexOf('/');
    return index < 0 ? null : url.substring(0, index);
  }

  /** The part of the URL or path after the last slash; null for null. */
  public static @org.jetbrains.annotations.Nullable String extractFileName(@org.jetbrains.annotations.Nullable String url) {
    if (url == null) return null;
    return url.substring(url.lastIndexOf('/') + 1);
  }
}
