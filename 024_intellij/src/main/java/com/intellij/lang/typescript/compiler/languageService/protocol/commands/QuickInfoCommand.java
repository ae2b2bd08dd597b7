package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import org.jetbrains.annotations.NotNull;

/** Asks the service for the quick info (type text and documentation) at a position. */
public class QuickInfoCommand extends TypeScriptCommandWithArguments<TypeScriptFileLocationRequestArgs> {
  public QuickInfoCommand(@NotNull TypeScriptFileLocationRequestArgs args) {
    super("quickinfo", args);
  }
}
