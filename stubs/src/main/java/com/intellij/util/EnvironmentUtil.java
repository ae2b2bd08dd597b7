// Stand-in for the host: the environment the IDE was started with.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EnvironmentUtil {
  private EnvironmentUtil() {
  }

  public static @Nullable String getValue(@NotNull String name) {
    return System.getenv(name);
  }

  /** Replaces the $NAME$ references to variables of this process's environment in the values by their current values. */
  public static void inlineParentOccurrences(@NotNull java.util.Map<String, String> envs) {
    java.util.Map<String, String> parent = System.getenv();
    for (java.util.Map.Entry<String, String> entry : envs.entrySet()) {
      String value = entry.getValue();
      if (value == null) continue;
      for (java.util.Map.Entry<String, String> variable : parent.entrySet()) {
        value = value.replace("$" + variable.getKey() + "$", variable.getValue());
      }
      entry.setValue(value);
    }
  }
}
