// Stand-in for the host: the application message bundle (answers the key).
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

public final class ApplicationBundle {
  private ApplicationBundle() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return key;
  }
}
