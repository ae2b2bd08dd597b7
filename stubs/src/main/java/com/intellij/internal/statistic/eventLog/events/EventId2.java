// Stand-in for the host: a usage-statistics event with two fields.
package com.intellij.internal.statistic.eventLog.events;

import com.intellij.internal.statistic.beans.MetricEvent;
import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

public class EventId2<T1, T2> {
  private final String myEventId;

  public EventId2(@NotNull String eventId) {
    myEventId = eventId;
  }

  public @NotNull MetricEvent metric(T1 value1, T2 value2) {
    return new MetricEvent(myEventId, Arrays.asList(value1, value2));
  }
}
