// Stand-in for the host: one usage-statistics metric.
package com.intellij.internal.statistic.beans;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public final class MetricEvent {
  private final String myEventId;
  private final List<Object> myData;

  public MetricEvent(@NotNull String eventId, @NotNull List<Object> data) {
    myEventId = eventId;
    myData = data;
  }

  public @NotNull String getEventId() {
    return myEventId;
  }

  public @NotNull List<Object> getData() {
    return myData;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MetricEvent other && myEventId.equals(other.myEventId) && myData.equals(other.myData);
  }

  @Override
  public int hashCode() {
    return myEventId.hashCode() * 31 + myData.hashCode();
  }
}
