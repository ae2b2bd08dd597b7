package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import org.jetbrains.annotations.NotNull;

/** Asks the service for the signatures of the call around a position. */
public class TypeScriptSignatureHelpCommand extends TypeScriptCommandWithArguments<TypeScriptFileLocationRequestArgs> {
  public TypeScriptSignatureHelpCommand(@NotNull TypeScriptFileLocationRequestArgs args) {
    super("signatureHelp", args);
  }
}
