// Stand-in for the host: the UI message bundle (answers the key).
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

public final class UIBundle {
  private UIBundle() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return key;
  }
}
