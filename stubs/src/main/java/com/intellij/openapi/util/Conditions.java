// Stand-in for the host: common conditions.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

public final class Conditions {
  public static @NotNull <T> Condition<T> alwaysTrue() {
    return t -> true;
  }

  @SafeVarargs
  public static @NotNull <T> Condition<T> instanceOf(@NotNull Class<? extends T> @NotNull ... classes) {
    return t -> {
      for (Class<?> aClass : classes) {
        if (aClass.isInstance(t)) return true;
      }
      return false;
    };
  }
}
