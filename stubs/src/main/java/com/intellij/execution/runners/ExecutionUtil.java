// Stand-in for the host: helpers of runs started from the IDE.
package com.intellij.execution.runners;

import org.jetbrains.annotations.NotNull;

public final class ExecutionUtil {
  private ExecutionUtil() {
  }

  /** Stops the run of this environment and starts it again; this host starts no runs. */
  public static void restart(@NotNull ExecutionEnvironment environment) {
  }
}
