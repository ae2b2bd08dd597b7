// Stand-in for the host: a process handler whose process can be asked to stop softly.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import org.jetbrains.annotations.NotNull;

public class KillableColoredProcessHandler extends OSProcessHandler {
  public KillableColoredProcessHandler(@NotNull GeneralCommandLine commandLine, boolean withMediator) throws ExecutionException {
    super(commandLine);
  }

  public KillableColoredProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    this(commandLine, false);
  }

  public static @NotNull KillableColoredProcessHandler create(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    return new KillableColoredProcessHandler(commandLine, false);
  }

  public void setShouldDestroyProcessRecursively(boolean destroyRecursively) {
  }

  public void setShouldKillProcessSoftly(boolean shouldKillProcessSoftly) {
  }

  public void setShouldKillProcessSoftlyWithWinP(boolean shouldKillProcessSoftlyWithWinP) {
  }
}
