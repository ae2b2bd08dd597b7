// Stand-in for the host: the handler of a process started on this machine that can be stopped.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import org.jetbrains.annotations.NotNull;

public class KillableProcessHandler extends OSProcessHandler {
  public KillableProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    super(commandLine);
  }

  @Override
  public boolean isProcessTerminated() {
    return !getProcess().isAlive();
  }

  @Override
  protected void destroyProcessImpl() {
    getProcess().destroy();
  }
}
