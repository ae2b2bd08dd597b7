package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import org.jetbrains.annotations.NotNull;

/** Asks the service where the symbol at a position is defined; the answer's body is a list of file spans. */
public class TypeScriptGetDefinitionCommand extends TypeScriptCommandWithArguments<TypeScriptFileLocationRequestArgs> {
  public TypeScriptGetDefinitionCommand(@NotNull TypeScriptFileLocationRequestArgs args) {
    super("definition", args);
  }
}
