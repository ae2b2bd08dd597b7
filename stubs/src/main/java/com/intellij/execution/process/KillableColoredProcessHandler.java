// Stand-in for the host: a process handler whose process can be asked to stop softly.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import org.jetbrains.annotations.NotNull;

public class KillableColoredProcessHandler extends KillableProcessHandler {
  public KillableColoredProcessHandler(@NotNull Process process, @org.jetbrains.annotations.Nullable String commandLine,
                                       @NotNull java.nio.charset.Charset charset, @org.jetbrains.annotations.Nullable java.util.Set<java.io.File> filesToDelete) {
    super(process, commandLine, charset, filesToDelete);
  }

  /** The output goes through {@link #coloredTextAvailable}; no escape sequences are decoded here, so the text stays as it came. */
  @Override
  public void notifyTextAvailable(@NotNull String text, @NotNull com.intellij.openapi.util.Key outputType) {
    coloredTextAvailable(text, outputType);
  }

  /** Hands a piece of the output, with its attributes, to the listeners. */
  public void coloredTextAvailable(@NotNull String text, @NotNull com.intellij.openapi.util.Key attributes) {
    super.notifyTextAvailable(text, attributes);
  }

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
