// Stand-in for the host: path helpers.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public class PathUtilRt {
  /** The last segment of a path written with either separator. */
  public static @NotNull String getFileName(@NotNull String path) {
    int end = path.length();
    while (end > 1 && (path.charAt(end - 1) == '/' || path.charAt(end - 1) == '\\')) end--;
    int start = Math.max(path.lastIndexOf('/', end - 1), path.lastIndexOf('\\', end - 1)) + 1;
    return path.substring(start, end);
  }
}
