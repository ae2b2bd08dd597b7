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
    if (myProcessHandler instanceof com.intellij.execution.process.OSProcessHandler) {
      // the handler reads the streams; its listeners hear the text and the end
      myEnded = new java.util.concurrent.CountDownLatch(1);
      myProcessHandler.addProcessListener(new com.intellij.execution.process.ProcessListener() {
        @Override
        public void onTextAvailable(@NotNull com.intellij.execution.process.ProcessEvent event, @NotNull com.intellij.openapi.util.Key outputType) {
          synchronized (myOutput) {
            if (outputType == com.intellij.execution.process.ProcessOutputTypes.STDERR) myOutput.appendStderr(event.getText());
            else myOutput.appendStdout(event.getText());
          }
        }

        @Override
        public void processTerminated(@NotNull com.intellij.execution.process.ProcessEvent event) {
          myOutput.setExitCode(event.getExitCode());
          myEnded.countDown();
        }
      });
    }
    myProcessHandler.startNotify();
  }

  private java.util.concurrent.CountDownLatch myEnded;

  /** The output caught so far. */
  public @NotNull ProcessOutput getOutput() {
    return myOutput;
  }

  /** Waits until the process has ended and its output is caught. */
  public void run() {
    run(Long.MAX_VALUE);
  }

  /** Whether the process has ended within the time; its output and exit code are caught when it has. */
  public boolean run(long timeoutMillis) {
    if (myEnded == null) {
      return myProcessHandler.isProcessTerminated();
    }
    try {
      return myEnded.await(timeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  public void terminateAndWait() {
    myProcessHandler.destroyProcess();
    if (myEnded != null) {
      Process process = ((com.intellij.execution.process.OSProcessHandler)myProcessHandler).getProcess();
      process.destroy();
      try {
        process.waitFor();
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /** No output is caught here: an empty output. */
  public @NotNull ProcessOutput run(@Nullable ProgressIndicator indicator, long timeoutMillis) {
    return new ProcessOutput();
  }
}
