// Stand-in for the host: URL/path conversions of the build-process model.
package org.jetbrains.jps.util;

import org.jetbrains.annotations.NotNull;

import java.io.File;

public final class JpsPathUtil {
  private JpsPathUtil() {
  }

  /** "file:///a/b" or "jar:///a/b.jar!/" becomes "/a/b" or "/a/b.jar", with the platform's separators. */
  public static @NotNull String urlToOsPath(@NotNull String url) {
    String path = url;
    int scheme = path.indexOf("://");
    if (scheme >= 0) path = path.substring(scheme + 3);
    if (path.endsWith("!/")) path = path.substring(0, path.length() - 2);
    return path.replace('/', File.separatorChar);
  }
}
