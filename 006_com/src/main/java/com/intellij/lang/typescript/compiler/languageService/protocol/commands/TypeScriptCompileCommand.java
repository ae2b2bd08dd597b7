package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import org.jetbrains.annotations.NotNull;

/** Asks the service to compile a file or a project and emit its output. */
public class TypeScriptCompileCommand extends TypeScriptCommandWithArguments<TypeScriptCompileFileArgs> {
  public TypeScriptCompileCommand(@NotNull TypeScriptCompileFileArgs args) {
    super("compile", args);
  }
}
