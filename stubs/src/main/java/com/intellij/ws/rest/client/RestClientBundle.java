// Stand-in for the host: the REST client plug-in's message bundle (answers the key).
package com.intellij.ws.rest.client;

import org.jetbrains.annotations.NotNull;

public final class RestClientBundle {
  private RestClientBundle() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return key;
  }
}
