// Stand-in for the host: messages of the application-servers view (keys are returned as they are).
package com.intellij.javaee.view;

public final class ServersBundle {
  public static String message(String key, Object... params) {
    return key;
  }
}
