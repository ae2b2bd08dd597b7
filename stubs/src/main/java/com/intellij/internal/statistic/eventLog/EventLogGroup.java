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

  /**
   * Fields are ignored in this stub, while the host's group records each registered event with its
   * fields.
   */
  public @NotNull <T> com.intellij.internal.statistic.eventLog.events.EventId1<T> registerEvent(@NotNull String eventId, @NotNull EventField<T> field) {
    return new com.intellij.internal.statistic.eventLog.events.EventId1<>(eventId);
  }

  public @NotNull <T1, T2, T3> com.intellij.internal.statistic.eventLog.events.EventId3<T1, T2, T3> registerEvent(@NotNull String eventId, @NotNull EventField<T1> field1,
                                                                                                                  @NotNull EventField<T2> field2, @NotNull EventField<T3> field3) {
    return new com.intellij.internal.statistic.eventLog.events.EventId3<>(eventId);
  }

  public @NotNull com.intellij.internal.statistic.eventLog.events.VarargEventId registerVarargEvent(@NotNull String eventId, @NotNull EventField<?>... fields) {
    return new com.intellij.internal.statistic.eventLog.events.VarargEventId(eventId);
  }

  public @NotNull <T1, T2> EventId2<T1, T2> registerEvent(@NotNull String eventId, @NotNull EventField<T1> field1, @NotNull EventField<T2> field2) {
    return new EventId2<>(eventId);
  }
}
