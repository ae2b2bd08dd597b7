// Stand-in for the host: messages of the deployment support (keys are returned as they are).
package com.jetbrains.plugins.webDeployment;

public final class WDBundle {
  public static String message(String key, Object... params) {
    return key;
  }
}
