// Stand-in for the host: the user's advanced settings, kept by id.
package com.intellij.openapi.options.advanced;

import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AdvancedSettings {
  private static final Map<String, Enum<?>> ourEnums = new ConcurrentHashMap<>();

  private AdvancedSettings() {
  }

  /** The chosen value of an enum setting; one never set gives the enum's first constant. */
  public static <E extends Enum<E>> @NotNull E getEnum(@NotNull String id, @NotNull Class<E> enumClass) {
    Enum<?> value = ourEnums.get(id);
    return enumClass.isInstance(value) ? enumClass.cast(value) : enumClass.getEnumConstants()[0];
  }

  public static <E extends Enum<E>> void setEnum(@NotNull String id, @NotNull E value) {
    ourEnums.put(id, value);
  }
}
