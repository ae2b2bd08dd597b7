// Stand-in for the host: WebSocket plug-in helpers (the tree holds none of its library checks).
package com.intellij.websocket.utils;

import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.NotNull;

public final class WebSocketCommonUtils {
  private WebSocketCommonUtils() {
  }

  /** Whether the WebSocket API is on the module's classpath; the stand-in host has no libraries. */
  public static boolean isWebSocketInstalled(@NotNull Module module) {
    return false;
  }
}
