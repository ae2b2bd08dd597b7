// Stand-in for the host: the REST plug-in's message bundle (answers the key).
package com.intellij.ws.rest;

import org.jetbrains.annotations.NotNull;

public final class RSBundle {
  private RSBundle() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return key;
  }
}
