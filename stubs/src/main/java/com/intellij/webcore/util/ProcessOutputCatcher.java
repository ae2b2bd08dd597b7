// Stand-in for the host: collects a process's output until it ends.
package com.intellij.webcore.util;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.progress.ProgressIndicator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProcessOutputCatcher {
  public ProcessOutputCatcher(@NotNull ProcessHandler processHandler) {
  }

  /** No output is caught here: an empty output. */
  public @NotNull ProcessOutput run(@Nullable ProgressIndicator indicator, long timeoutMillis) {
    return new ProcessOutput();
  }
}
