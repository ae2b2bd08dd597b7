// Stand-in for the host: the Java UI message bundle (answers the key).
package com.intellij.ide;

import org.jetbrains.annotations.NotNull;

public final class JavaUiBundle {
  private JavaUiBundle() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return key;
  }
}
