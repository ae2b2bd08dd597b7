// Stand-in for the host: messages of the Jetty integration (keys are returned as they are).
package com.intellij.javaee.oss.jetty;

public final class JettyBundle {
  public static String getText(String key, Object... params) {
    return key;
  }
}
