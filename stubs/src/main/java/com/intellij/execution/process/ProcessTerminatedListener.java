// Stand-in for the host: prints "Process finished with exit code N" into the console of a process (no console here).
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;

public final class ProcessTerminatedListener {
  private ProcessTerminatedListener() {
  }

  public static void attach(@NotNull ProcessHandler processHandler) {
  }
}
