// Stand-in for the host: messages of the application-server support (keys are returned with their parameters).
package com.intellij.javaee.oss;

public final class JavaeeBundle {
  public static String getText(String key, Object... params) {
    StringBuilder result = new StringBuilder(key);
    for (Object param : params) {
      result.append(' ').append(param);
    }
    return result.toString();
  }
}
