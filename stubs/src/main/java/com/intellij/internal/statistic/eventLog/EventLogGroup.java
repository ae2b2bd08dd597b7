// Stand-in for the host: a group of usage-statistics events.
package com.intellij.internal.statistic.eventLog;

import com.intellij.internal.statistic.eventLog.events.EventField;
import com.intellij.internal.statistic.eventLog.events.EventId2;
import org.jetbrains.annotations.NotNull;

public class EventLogGroup {
  private final String myId;
  private final int myVersion;

  public EventLogGroup(@NotNull String id, int version) {
    myId = id;
    myVersion = version;
  }

  public @NotNull String getId() {
    return myId;
  }

  public int getVersion() {
    return myVersion;
  }

  public @NotNull <T1, T2> EventId2<T1, T2> registerEvent(@NotNull String eventId, @NotNull EventField<T1> field1, @NotNull EventField<T2> field2) {
    return new EventId2<>(eventId);
  }
}
