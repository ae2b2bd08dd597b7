// Stand-in for the host: the performance-testing plug-in's extension that names script commands by their prefix.
package com.jetbrains.performancePlugin;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface CommandProvider {
  ExtensionPointName<CommandProvider> EP_NAME = ExtensionPointName.create("com.jetbrains.performancePlugin.commandProvider");

  @NotNull List<Pair<String, CreateCommand>> getCommands(@NotNull Project project);
}
