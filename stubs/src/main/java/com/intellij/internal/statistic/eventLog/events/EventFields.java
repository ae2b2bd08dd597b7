// Stand-in for the host: the usage-statistics field kinds.
package com.intellij.internal.statistic.eventLog.events;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public final class EventFields {
  public static final EventField<String> Version = new EventField<>("version");
  public static final EventField<com.intellij.openapi.util.Version> VersionByObject = new EventField<>("version");

  private EventFields() {
  }

  /**
   * allowedValues is ignored here, while the host's field accepts only listed values.
   */
  public static @NotNull EventField<String> String(@NotNull String name, @NotNull List<String> allowedValues) {
    return new EventField<>(name);
  }

  public static @NotNull EventField<Boolean> Boolean(@NotNull String name) {
    return new EventField<>(name);
  }

  public static @NotNull EventField<String> StringValidatedByCustomRule(@NotNull String name, @NotNull Class<?> customRule) {
    return new EventField<>(name);
  }
}
