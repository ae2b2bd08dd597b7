// Stand-in for the host: helpers for running scripts.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ScriptRunnerUtil {
  private ScriptRunnerUtil() {
  }

  /** Stops the process and waits up to the given time for it to end. */
  public static void terminateProcessHandler(@NotNull ProcessHandler processHandler, long millisTimeout, @Nullable String commandLine) {
    processHandler.destroyProcess();
    long end = System.currentTimeMillis() + millisTimeout;
    while (!processHandler.isProcessTerminated() && System.currentTimeMillis() < end) {
      try {
        Thread.sleep(10);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }
}
