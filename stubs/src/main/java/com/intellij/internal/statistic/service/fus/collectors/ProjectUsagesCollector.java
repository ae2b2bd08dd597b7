// Stand-in for the host: a collector of usage metrics of one project.
package com.intellij.internal.statistic.service.fus.collectors;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.Set;

public abstract class ProjectUsagesCollector {
  public abstract @NotNull EventLogGroup getGroup();

  public @NotNull Set<MetricEvent> getMetrics(@NotNull Project project) {
    return Set.of();
  }

  public boolean requiresReadAccess() {
    return false;
  }
}
