package com.intellij.javascript.nodejs.library;

import com.intellij.openapi.project.Project;
import com.intellij.util.Alarm;
import org.jetbrains.annotations.NotNull;

/**
 * Merges requests made within the delay into one run of the action, on the given thread; the
 * alarm goes with the project.
 */
public final class NodeModulesRequestMerger {
  private final Alarm myAlarm;
  private final int myDelayMillis;
  private final Runnable myAction;

  public NodeModulesRequestMerger(@NotNull Project project, @NotNull Alarm.ThreadToUse threadToUse, int delayMillis, @NotNull Runnable action) {
    myAlarm = new Alarm(threadToUse, project);
    myDelayMillis = delayMillis;
    myAction = action;
  }

  /** Runs the action once the delay has passed with no further request. */
  public void request() {
    myAlarm.cancelAllRequests();
    myAlarm.addRequest(myAction, myDelayMillis);
  }
}
