package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import org.jetbrains.annotations.NotNull;

/** Asks the service for the completion variants at a position. */
public class TypeScriptCompletionsCommand extends TypeScriptCommandWithArguments<TypeScriptCompletionsRequestArgs> {
  public TypeScriptCompletionsCommand(@NotNull TypeScriptCompletionsRequestArgs args) {
    super("completions", args);
  }
}
