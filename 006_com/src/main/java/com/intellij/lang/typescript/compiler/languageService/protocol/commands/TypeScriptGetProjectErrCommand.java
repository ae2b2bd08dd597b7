package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import org.jetbrains.annotations.Nullable;

/** Asks the service for the errors of the whole project that holds a file. */
public class TypeScriptGetProjectErrCommand extends TypeScriptCommandWithArguments<TypeScriptFileObject> {
  public TypeScriptGetProjectErrCommand(@Nullable String file) {
    super("geterrForProject", new TypeScriptFileObject(file));
  }
}
