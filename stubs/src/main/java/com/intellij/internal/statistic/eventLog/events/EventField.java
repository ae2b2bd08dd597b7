// Stand-in for the host: one named field of a usage-statistics event.
package com.intellij.internal.statistic.eventLog.events;

import org.jetbrains.annotations.NotNull;

public class EventField<T> {
  private final String myName;

  public EventField(@NotNull String name) {
    myName = name;
  }

  public @NotNull String getName() {
    return myName;
  }
}
