// Stand-in for the host: helpers over script requests.
package com.intellij.database.script.generator;

import com.intellij.database.Dbms;
import org.jetbrains.annotations.NotNull;

public final class ScriptingTaskKt {
  private ScriptingTaskKt() {
  }

  /** The DBMS of the model the task scripts. */
  public static @NotNull Dbms getDbms(@NotNull ScriptingTask task) {
    if (task instanceof ScriptingAlterTask) return ((ScriptingAlterTask)task).from.getDbms();
    return ((ScriptingSingleModelTask)task).model.getDbms();
  }
}
