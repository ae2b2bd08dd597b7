// Stand-in for the host: a handler the terminal offers a typed command to before running it in the shell.
package com.intellij.terminal;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TerminalShellCommandHandler {
  boolean matches(@NotNull Project project, @Nullable String workingDirectory, boolean localSession, @NotNull String command);

  boolean execute(@NotNull Project project, @Nullable String workingDirectory, boolean localSession, @NotNull String command);
}
