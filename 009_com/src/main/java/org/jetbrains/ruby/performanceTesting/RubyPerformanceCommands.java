package org.jetbrains.ruby.performanceTesting;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.jetbrains.performancePlugin.CommandProvider;
import com.jetbrains.performancePlugin.CreateCommand;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Registers the Ruby playback command by its prefix; each script line creates a new command object.
 */
public class RubyPerformanceCommands implements CommandProvider {
  @Override
  public @NotNull List<Pair<String, CreateCommand>> getCommands(@NotNull Project project) {
    return List.of(Pair.create(GetSymbolMembers.PREFIX, (command, line) -> new GetSymbolMembers(command, line)));
  }
}
