// Stand-in for the host: a usage-statistics event whose fields are given as pairs.
package com.intellij.internal.statistic.eventLog.events;

import com.intellij.internal.statistic.beans.MetricEvent;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class VarargEventId {
  private final String myEventId;

  public VarargEventId(@NotNull String eventId) {
    myEventId = eventId;
  }

  public @NotNull MetricEvent metric(@NotNull EventPair<?>... pairs) {
    List<Object> data = new ArrayList<>();
    for (EventPair<?> pair : pairs) {
      data.add(pair.getData());
    }
    return new MetricEvent(myEventId, data);
  }
}
