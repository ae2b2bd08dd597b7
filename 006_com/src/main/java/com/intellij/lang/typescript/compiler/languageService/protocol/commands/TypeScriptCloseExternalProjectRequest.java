package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import org.jetbrains.annotations.NotNull;

/** Closes the project of a config that was opened as an external project. */
public class TypeScriptCloseExternalProjectRequest extends TypeScriptCommandWithArguments<TypeScriptFileWithConfigArgs> {
  public TypeScriptCloseExternalProjectRequest(@NotNull String projectFileName) {
    super("closeExternalProject", new TypeScriptFileWithConfigArgs());
    myArguments.projectFileName = LocalFilePath.create(projectFileName);
  }
}
