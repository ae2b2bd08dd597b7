// Stand-in for the host: the run, debug and other executor actions a run marker offers.
package com.intellij.execution.lineMarker;

import com.intellij.openapi.actionSystem.AnAction;

public final class ExecutorAction {
  private ExecutorAction() {
  }

  /** The executors' actions; this host registers no executors. */
  public static AnAction[] getActions() {
    return new AnAction[0];
  }
}
