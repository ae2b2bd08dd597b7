// Stand-in for the host: an event of a running process.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;

public class ProcessEvent {
  private final ProcessHandler myHandler;

  public ProcessEvent(@NotNull ProcessHandler handler) {
    myHandler = handler;
  }

  public @NotNull ProcessHandler getProcessHandler() {
    return myHandler;
  }
}
