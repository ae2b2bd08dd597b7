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
    if (myProcessHandler instanceof com.intellij.execution.process.OSProcessHandler handler) {
      Process process = handler.getProcess();
      myReaders = new Thread[]{read(process.getInputStream(), myOutput::appendStdout), read(process.getErrorStream(), myOutput::appendStderr)};
    }
  }

  private Thread[] myReaders;

  private static Thread read(java.io.InputStream stream, java.util.function.Consumer<String> sink) {
    Thread thread = new Thread(() -> {
      try {
        sink.accept(new String(stream.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
      }
      catch (java.io.IOException ignored) {
      }
    });
    thread.start();
    return thread;
  }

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
    if (myReaders == null) {
      return myProcessHandler.isProcessTerminated();
    }
    Process process = ((com.intellij.execution.process.OSProcessHandler)myProcessHandler).getProcess();
    try {
      if (!process.waitFor(timeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS)) {
        return false;
      }
      for (Thread reader : myReaders) {
        reader.join();
      }
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
    myOutput.setExitCode(process.exitValue());
    return true;
  }

  public void terminateAndWait() {
    myProcessHandler.destroyProcess();
    if (myReaders != null) {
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
