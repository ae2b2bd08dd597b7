package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import org.jetbrains.annotations.NotNull;

/** Opens the project of a config with a name the service would not find by itself (not tsconfig.json). */
public class TypeScriptOpenExternalProjectRequest extends TypeScriptCommandWithArguments<TypeScriptFileWithConfigArgs> {
  public TypeScriptOpenExternalProjectRequest(@NotNull String projectFileName) {
    super("openExternalProject", new TypeScriptFileWithConfigArgs());
    myArguments.projectFileName = LocalFilePath.create(projectFileName);
  }
}
