// Stand-in for the host: collects a process's output until it ends.
package com.intellij.webcore.util;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.progress.ProgressIndicator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProcessOutputCatcher {
  private final ProcessHandler myProcessHandler;
  private final ProcessOutput myOutput = new ProcessOutput();

  public ProcessOutputCatcher(@NotNull ProcessHandler processHandler) {
    myProcessHandler = processHandler;
  }

  public void startNotify() {
    myProcessHandler.startNotify();
  }

  /** The output caught so far (none here). */
  public @NotNull ProcessOutput getOutput() {
    return myOutput;
  }

  /** Whether the process has ended within the time; no waiting here. */
  public boolean run(long timeoutMillis) {
    return myProcessHandler.isProcessTerminated();
  }

  public void terminateAndWait() {
    myProcessHandler.destroyProcess();
  }

  /** No output is caught here: an empty output. */
  public @NotNull ProcessOutput run(@Nullable ProgressIndicator indicator, long timeoutMillis) {
    return new ProcessOutput();
  }
}
