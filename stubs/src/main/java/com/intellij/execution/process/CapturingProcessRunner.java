// Stand-in for the host: runs the process of a handler to its end (or a timeout) and keeps its output.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;

public class CapturingProcessRunner {
  private final ProcessHandler myHandler;

  public CapturingProcessRunner(@NotNull ProcessHandler handler) {
    myHandler = handler;
  }

  /** The output of the process; a handler with no process of this machine gives an empty output. */
  public @NotNull ProcessOutput runProcess(int timeoutInMilliseconds, boolean destroyOnTimeout) {
    if (myHandler instanceof OSProcessHandler) {
      return new CapturingProcessHandler(((OSProcessHandler)myHandler).getProcess()).runProcess(timeoutInMilliseconds, destroyOnTimeout);
    }
    return new ProcessOutput();
  }

  /** As {@link #runProcess(int, boolean)}; the indicator is not watched here. */
  public @NotNull ProcessOutput runProcess(@NotNull com.intellij.openapi.progress.ProgressIndicator indicator,
                                           int timeoutInMilliseconds, boolean destroyOnTimeout) {
    return runProcess(timeoutInMilliseconds, destroyOnTimeout);
  }
}
