// Stand-in for the host: a collector whose events are logged as they happen.
package com.intellij.internal.statistic.service.fus.collectors;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import org.jetbrains.annotations.NotNull;

public abstract class CounterUsagesCollector {
  public abstract @NotNull EventLogGroup getGroup();
}
