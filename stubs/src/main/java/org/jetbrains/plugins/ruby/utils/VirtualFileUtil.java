// Stand-in for the host: the Ruby engine's file URL helpers.
package org.jetbrains.plugins.ruby.utils;

import org.jetbrains.annotations.NotNull;

public final class VirtualFileUtil {
  private VirtualFileUtil() {
  }

  public static @NotNull String constructLocalUrl(@NotNull String path) {
    return "file://" + path;
  }
}
