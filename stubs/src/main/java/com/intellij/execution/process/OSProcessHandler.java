// Stand-in for the host: the handler of a process started on this machine from a command line.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.OutputStream;

public class OSProcessHandler extends BaseOSProcessHandler {
  private final Process myProcess;

  private final String myCommandLine;

  public OSProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    myProcess = commandLine.createProcess();
    myCommandLine = commandLine.getCommandLineString();
  }

  @Override
  public @Nullable String getCommandLine() {
    return myCommandLine;
  }

  public @NotNull Process getProcess() {
    return myProcess;
  }

  @Override
  public @Nullable OutputStream getProcessInput() {
    return myProcess.getOutputStream();
  }

  public void startNotify() {
  }

  /** How the output is read. */
  protected @NotNull com.intellij.util.io.BaseOutputReader.Options readerOptions() {
    return new com.intellij.util.io.BaseOutputReader.Options();
  }
}
