// Stand-in for the host: prints "Process finished with exit code N" into the console of a process (no console here).
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;

public final class ProcessTerminatedListener {
  private ProcessTerminatedListener() {
  }

  public static void attach(@NotNull ProcessHandler processHandler) {
  }

  /** As above, for a process run in the project. */
  public static void attach(@NotNull ProcessHandler processHandler, @NotNull com.intellij.openapi.project.Project project) {
    attach(processHandler);
  }
}
