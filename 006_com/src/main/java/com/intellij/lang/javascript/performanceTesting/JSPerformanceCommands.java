/*
 * Registers two playback script commands with the performance plugin, pairing each command prefix
 * with a factory that builds the command object for the current project. One prefix resolves
 * JavaScript references with the IDE's own resolver; the other resolves them through Flow.
 */
package com.intellij.lang.javascript.performanceTesting;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.jetbrains.performancePlugin.CommandProvider;
import com.jetbrains.performancePlugin.CreateCommand;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSPerformanceCommands implements CommandProvider {
  @Override
  public @NotNull List<Pair<String, CreateCommand>> getCommands(@NotNull Project project) {
    // Each factory lambda receives the command text and its script line number and binds them,
    // together with the captured project, into a new command instance.
    return Arrays.asList(
      Pair.create(
        "%jsResolveReferences",
        (command, line) -> {
          return new JSResolveReferencesCommand(project, command, line);
        }
      ),
      Pair.create(
        JSResolveReferencesUsingFlowCommand.PREFIX,
        (command, line) -> {
          return new JSResolveReferencesUsingFlowCommand(project, command, line);
        }
      )
    );
  }
}
