// Stand-in for the host: a usage-statistics event with one field.
package com.intellij.internal.statistic.eventLog.events;

import com.intellij.internal.statistic.beans.MetricEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;

public class EventId1<T> {
  private final String myEventId;

  public EventId1(@NotNull String eventId) {
    myEventId = eventId;
  }

  public @NotNull MetricEvent metric(T value) {
    return new MetricEvent(myEventId, Collections.singletonList(value));
  }

  /** Headless: no event log is sent. */
  public void log(@Nullable com.intellij.openapi.project.Project project, T value) {
  }
}
