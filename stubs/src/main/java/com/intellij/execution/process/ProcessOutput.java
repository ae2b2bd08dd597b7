// Stand-in for the host: the collected output and exit code of a finished process.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;

/**
 * Nothing here can mark an output cancelled, so isCancelled always gives false, unlike the
 * IntelliJ Platform's class, which has setCancelled.
 */
public class ProcessOutput {
  private String myStdout;
  private String myStderr;
  private int myExitCode;

  public ProcessOutput() {
    this("", "", 0);
  }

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

  public void appendStdout(String text) {
    myStdout += text;
  }

  public void appendStderr(String text) {
    myStderr += text;
  }

  public void setExitCode(int exitCode) {
    myExitCode = exitCode;
    myExitCodeSet = true;
  }

  private boolean myTimeout;

  public boolean isTimeout() {
    return myTimeout;
  }

  public void setTimeout() {
    myTimeout = true;
  }

  public @NotNull java.util.List<String> getStdoutLines() {
    return myStdout.isEmpty() ? java.util.List.of() : java.util.List.of(myStdout.split("\\r?\\n"));
  }

  /** The lines of the standard output, without the empty ones when asked. */
  public @NotNull java.util.List<String> getStdoutLines(boolean excludeEmptyLines) {
    java.util.List<String> lines = getStdoutLines();
    return excludeEmptyLines ? lines.stream().filter(line -> !line.isEmpty()).toList() : lines;
  }

  private boolean myExitCodeSet;
  private final boolean myCancelled = false;

  public boolean isExitCodeSet() {
    return myExitCodeSet;
  }

  public boolean isCancelled() {
    return myCancelled;
  }

  /** The lines of the standard error, without the empty ones when asked. */
  public @NotNull java.util.List<String> getStderrLines(boolean excludeEmptyLines) {
    java.util.List<String> lines = myStderr.isEmpty() ? java.util.List.of() : java.util.List.of(myStderr.split("\\r?\\n"));
    return excludeEmptyLines ? lines.stream().filter(line -> !line.isEmpty()).toList() : lines;
  }
}
