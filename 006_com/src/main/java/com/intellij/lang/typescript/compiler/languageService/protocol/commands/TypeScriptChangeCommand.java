package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import org.jetbrains.annotations.NotNull;

/** Replaces a range of an open file's text in the service. */
public class TypeScriptChangeCommand extends TypeScriptCommandWithArguments<TypeScriptChangeRequestArgs> {
  public TypeScriptChangeCommand(@NotNull TypeScriptChangeRequestArgs args) {
    super("change", args);
  }
}
