// Stand-in for the host: path helpers.
package com.intellij.util;

public final class PathUtil {
  private PathUtil() {
  }

  public static String getParentPath(String path) {
    String normalized = path.replace('\\', '/');
    int index = normalized.lastIndexOf('/');
    return index < 0 ? "" : path.substring(0, index);
  }
}
