// Stand-in for the host: the Ruby coverage plug-in's message bundle (answers the key).
package org.jetbrains.plugins.ruby.coverage;

import org.jetbrains.annotations.NotNull;

public final class RCovBundle {
  private RCovBundle() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return key;
  }
}
