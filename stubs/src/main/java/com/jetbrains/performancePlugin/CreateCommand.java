// Stand-in for the host: the performance-testing plug-in's factory of a script command from its text and line.
package com.jetbrains.performancePlugin;

import com.intellij.openapi.ui.playback.commands.AbstractCommand;
import org.jetbrains.annotations.NotNull;

public interface CreateCommand {
  @NotNull AbstractCommand create(@NotNull String command, int line);
}
