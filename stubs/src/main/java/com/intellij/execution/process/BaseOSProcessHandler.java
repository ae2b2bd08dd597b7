// Stand-in for the host: the base of the handlers of processes started on this machine.
package com.intellij.execution.process;

public abstract class BaseOSProcessHandler extends BaseProcessHandler<Process> {
  /** The command line the process was started with, if known. */
  public @org.jetbrains.annotations.Nullable String getCommandLine() {
    return null;
  }
}
