// Stand-in for the host: the Run Anything action; its executor key says how a matched command is started.
package com.intellij.ide.actions.runAnything;

import com.intellij.execution.Executor;
import com.intellij.openapi.actionSystem.DataKey;

public final class RunAnythingAction {
  public static final DataKey<Executor> EXECUTOR_KEY = DataKey.create("runAnythingExecutor");
}
