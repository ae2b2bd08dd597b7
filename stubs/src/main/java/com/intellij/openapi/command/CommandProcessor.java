// Stand-in for the host: runs undoable commands (here: runs them at once).
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

public class CommandProcessor {
  private static final CommandProcessor INSTANCE = new CommandProcessor();

  public static CommandProcessor getInstance() {
    return INSTANCE;
  }

  public void executeCommand(@Nullable Project project, Runnable runnable, @Nullable String name, @Nullable Object groupId) {
    runnable.run();
  }

  public void runUndoTransparentAction(@org.jetbrains.annotations.NotNull Runnable action) {
    action.run();
  }
}
