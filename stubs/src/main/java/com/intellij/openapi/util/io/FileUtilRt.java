// Stand-in for the host: file name helpers.
package com.intellij.openapi.util.io;

import org.jetbrains.annotations.NotNull;

public class FileUtilRt {
  /** The text after the last dot, or "" when there is none. */
  /** The size above which files are not analysed: no limit here. */
  public static int getUserFileSizeLimit() {
    return Integer.MAX_VALUE;
  }

  /** The size above which file contents are not loaded: no limit here. */
  public static int getUserContentLoadLimit() {
    return Integer.MAX_VALUE;
  }

  public static @NotNull String getExtension(@NotNull String fileName) {
    int dot = fileName.lastIndexOf('.');
    return dot < 0 ? "" : fileName.substring(dot + 1);
  }

  /** Whether the file name of the path has the given extension (case counts). */
  public static boolean extensionEquals(@NotNull String filePath, @NotNull String extension) {
    return getExtension(filePath.substring(Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\')) + 1)).equals(extension);
  }

  public static @NotNull String toSystemIndependentName(@NotNull String path) {
    return path.replace('\\', '/');
  }

  public static @NotNull String getNameWithoutExtension(@NotNull String name) {
    int dot = name.lastIndexOf('.');
    return dot < 0 ? name : name.substring(0, dot);
  }

  public static @NotNull String toSystemDependentName(@NotNull String path) {
    return path.replace('/', java.io.File.separatorChar).replace('\\', java.io.File.separatorChar);
  }
}
