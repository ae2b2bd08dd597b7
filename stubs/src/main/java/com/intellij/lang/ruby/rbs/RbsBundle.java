// Stand-in for the host: the RBS plug-in's message bundle (answers the key).
package com.intellij.lang.ruby.rbs;

import org.jetbrains.annotations.NotNull;

public final class RbsBundle {
  private RbsBundle() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return key;
  }

  public static @NotNull java.util.function.Supplier<@NotNull String> messagePointer(@NotNull String key, Object @NotNull ... params) {
    return () -> message(key, params);
  }
}
