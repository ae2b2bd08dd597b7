// Stand-in for the host: the handler of a process started on this machine that can be stopped.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import org.jetbrains.annotations.NotNull;

/**
 * Stops its process only through the inherited destroy. It makes no attempt to stop the process
 * softly first, as the IntelliJ Platform's handler does.
 */
public class KillableProcessHandler extends OSProcessHandler {
  public KillableProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    super(commandLine);
  }

  public KillableProcessHandler(@NotNull Process process, @org.jetbrains.annotations.Nullable String commandLine,
                                @NotNull java.nio.charset.Charset charset) {
    super(process, commandLine, charset);
  }

  public KillableProcessHandler(@NotNull Process process, @org.jetbrains.annotations.Nullable String commandLine,
                                @NotNull java.nio.charset.Charset charset, @org.jetbrains.annotations.Nullable java.util.Set<java.io.File> filesToDelete) {
    super(process, commandLine, charset, filesToDelete);
  }

  @Override
  public boolean isProcessTerminated() {
    return !getProcess().isAlive();
  }
}
