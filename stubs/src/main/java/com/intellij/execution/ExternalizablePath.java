// Stand-in for the host: converts paths between local and stored (URL) form.
package com.intellij.execution;

import org.jetbrains.annotations.Nullable;

public class ExternalizablePath {
  private static final String PREFIX = "file://";

  public static String urlValue(@Nullable String localPath) {
    String path = localPath == null ? "" : localPath.trim();
    return path.isEmpty() ? "" : PREFIX + path.replace('\\', '/');
  }

  public static String localPathValue(@Nullable String url) {
    if (url == null) return "";
    String value = url.trim();
    return value.startsWith(PREFIX) ? value.substring(PREFIX.length()) : value;
  }
}
