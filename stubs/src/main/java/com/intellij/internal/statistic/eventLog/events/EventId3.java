// Stand-in for the host: a usage-statistics event with three fields.
package com.intellij.internal.statistic.eventLog.events;

import com.intellij.internal.statistic.beans.MetricEvent;
import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

public class EventId3<T1, T2, T3> {
  private final String myEventId;

  public EventId3(@NotNull String eventId) {
    myEventId = eventId;
  }

  public @NotNull MetricEvent metric(T1 value1, T2 value2, T3 value3) {
    return new MetricEvent(myEventId, Arrays.asList(value1, value2, value3));
  }

  /** Headless: no event log is sent. */
  public void log(@org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project, T1 value1, T2 value2, T3 value3) {
  }
}
