// Stand-in for the host: runs a process to its end (or a timeout) and keeps its output.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class CapturingProcessHandler extends BaseOSProcessHandler {
  private final Process myProcess;

  public CapturingProcessHandler(@NotNull Process process) {
    myProcess = process;
  }

  public CapturingProcessHandler(@NotNull com.intellij.execution.configurations.GeneralCommandLine commandLine)
    throws com.intellij.execution.ExecutionException {
    this(commandLine.createProcess());
  }

  /** As {@link #runProcess(int)}; the process is destroyed on timeout either way. */
  public @NotNull ProcessOutput runProcess(int timeoutInMilliseconds, boolean destroyOnTimeout) {
    return runProcess(timeoutInMilliseconds);
  }

  /** Waits for the process to end, however long it takes. */
  public @NotNull ProcessOutput runProcess() {
    return runProcess(Integer.MAX_VALUE);
  }

  public @NotNull ProcessOutput runProcess(int timeoutInMilliseconds) {
    CompletableFuture<String> out = CompletableFuture.supplyAsync(() -> read(myProcess.getInputStream()));
    CompletableFuture<String> err = CompletableFuture.supplyAsync(() -> read(myProcess.getErrorStream()));
    ProcessOutput output = new ProcessOutput();
    try {
      if (!myProcess.waitFor(timeoutInMilliseconds, TimeUnit.MILLISECONDS)) {
        myProcess.destroy();
        output.setTimeout();
        return output;
      }
      output.appendStdout(out.get());
      output.appendStderr(err.get());
      output.setExitCode(myProcess.exitValue());
      // Listeners hear the text and the end once the process is over.
      if (!output.getStdout().isEmpty()) notifyTextAvailable(output.getStdout(), ProcessOutputTypes.STDOUT);
      if (!output.getStderr().isEmpty()) notifyTextAvailable(output.getStderr(), ProcessOutputTypes.STDERR);
      notifyProcessTerminated(output.getExitCode());
    }
    catch (Exception e) {
      output.setTimeout();
    }
    return output;
  }

  private static String read(InputStream stream) {
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      stream.transferTo(buffer);
      return buffer.toString(Charset.defaultCharset());
    }
    catch (IOException e) {
      return "";
    }
  }

  /** How the output is read. */
  protected @NotNull com.intellij.util.io.BaseOutputReader.Options readerOptions() {
    return new com.intellij.util.io.BaseOutputReader.Options();
  }

  public @NotNull Process getProcess() {
    return myProcess;
  }

  @Override
  public @org.jetbrains.annotations.Nullable java.io.OutputStream getProcessInput() {
    return myProcess.getOutputStream();
  }

  /** As {@link #runProcess()}; the indicator is not watched for cancelling here. */
  public @NotNull ProcessOutput runProcessWithProgressIndicator(@NotNull com.intellij.openapi.progress.ProgressIndicator indicator) {
    return runProcess();
  }
}
