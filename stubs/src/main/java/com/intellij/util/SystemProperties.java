// Stand-in for the host: system property helpers.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public final class SystemProperties {
  private SystemProperties() {
  }

  public static boolean getBooleanProperty(@NotNull String key, boolean defaultValue) {
    String value = System.getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public static @NotNull String getUserHome() {
    return System.getProperty("user.home");
  }

  public static @org.jetbrains.annotations.NotNull String getJavaHome() {
    return System.getProperty("java.home");
  }
}
