package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import org.jetbrains.annotations.NotNull;

/** Sets the compiler options the service uses for files that belong to no config. */
public class SetCompilerOptionsForInferredProjectsRequest extends TypeScriptCommandWithArguments<SetCompilerOptionsForInferredProjectsArgs> {
  public SetCompilerOptionsForInferredProjectsRequest(@NotNull SetCompilerOptionsForInferredProjectsArgs args) {
    super("compilerOptionsForInferredProjects", args);
  }
}
