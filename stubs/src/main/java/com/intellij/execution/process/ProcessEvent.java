// Stand-in for the host: an event of a running process.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;

public class ProcessEvent {
  private final ProcessHandler myHandler;

  private final String myText;

  public ProcessEvent(@NotNull ProcessHandler handler) {
    this(handler, null);
  }

  public ProcessEvent(@NotNull ProcessHandler handler, @org.jetbrains.annotations.Nullable String text) {
    myHandler = handler;
    myText = text;
  }

  /** The text printed, for an event of text output (none for other events). */
  public String getText() {
    return myText;
  }

  private int myExitCode;

  public ProcessEvent(@NotNull ProcessHandler handler, int exitCode) {
    this(handler, null);
    myExitCode = exitCode;
  }

  /** The exit code, for the event of a process's end. */
  public int getExitCode() {
    return myExitCode;
  }

  public @NotNull ProcessHandler getProcessHandler() {
    return myHandler;
  }
}
