// Stand-in for the host: the registry of advanced settings (values kept in memory).
package com.intellij.openapi.util.registry;

import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Registry {
  private static final Map<String, RegistryValue> ourValues = new ConcurrentHashMap<>();

  private Registry() {
  }

  public static @NotNull RegistryValue get(@NotNull String key) {
    return ourValues.computeIfAbsent(key, RegistryValue::new);
  }

  /** The setting as a number; 0 when it holds none. */
  public static int intValue(@NotNull String key) {
    return get(key).asInteger();
  }

  public static int intValue(@NotNull String key, int defaultValue) {
    return defaultValue;
  }

  /** The setting as text; empty when it holds none. */
  public static @NotNull String stringValue(@NotNull String key) {
    return get(key).asString();
  }

  public static boolean is(@NotNull String key) {
    return get(key).asBoolean();
  }

  public static boolean is(@org.jetbrains.annotations.NotNull String key, boolean defaultValue) {
    return defaultValue;
  }
}
