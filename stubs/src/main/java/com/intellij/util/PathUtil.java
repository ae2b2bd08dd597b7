// Stand-in for the host: path helpers.
package com.intellij.util;

public final class PathUtil {
  private PathUtil() {
  }

  /** {@code name.extension}, or the name alone when the extension is empty. */
  public static String makeFileName(String name, String extension) {
    return extension == null || extension.isEmpty() ? name : name + "." + extension;
  }

  public static String toSystemIndependentName(String path) {
    return path.replace('\\', '/');
  }

  public static String getParentPath(String path) {
    String normalized = path.replace('\\', '/');
    int index = normalized.lastIndexOf('/');
    return index < 0 ? "" : path.substring(0, index);
  }
}
