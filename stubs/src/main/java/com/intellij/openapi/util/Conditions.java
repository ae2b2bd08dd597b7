// Stand-in for the host: common conditions.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

public final class Conditions {
  public static @NotNull <T> Condition<T> alwaysTrue() {
    return t -> true;
  }
}
