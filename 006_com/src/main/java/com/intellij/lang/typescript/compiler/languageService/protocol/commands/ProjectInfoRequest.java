package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import org.jetbrains.annotations.NotNull;

/** Asks the service about the project that holds a file or belongs to a config. */
public class ProjectInfoRequest extends TypeScriptCommandWithArguments<ProjectInfoRequestArgs> {
  public ProjectInfoRequest(@NotNull ProjectInfoRequestArgs args) {
    super("projectInfo", args);
  }
}
