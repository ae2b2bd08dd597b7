// Stand-in for the host: the collected output and exit code of a finished process.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;

public class ProcessOutput {
  private final String myStdout;
  private final String myStderr;
  private final int myExitCode;

  public ProcessOutput(@NotNull String stdout, @NotNull String stderr, int exitCode) {
    myStdout = stdout;
    myStderr = stderr;
    myExitCode = exitCode;
  }

  public @NotNull String getStdout() {
    return myStdout;
  }

  public @NotNull String getStderr() {
    return myStderr;
  }

  public int getExitCode() {
    return myExitCode;
  }
}
