// Stand-in for the host: a terminal console for process output (none here).
package com.intellij.terminal;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class TerminalExecutionConsole implements ConsoleView {
  public TerminalExecutionConsole(@NotNull Project project, @NotNull ProcessHandler processHandler) {
  }

  /** No terminal here: never accepted. */
  public static boolean isAcceptable(@NotNull ProcessHandler processHandler) {
    return false;
  }

  @Override
  public void print(@NotNull String text, @NotNull ConsoleViewContentType contentType) {
  }
}
