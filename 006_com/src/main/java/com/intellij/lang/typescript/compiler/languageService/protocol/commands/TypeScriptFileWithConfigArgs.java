package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import org.jetbrains.annotations.Nullable;

/** The arguments of a command about one file and, when it has one, the config (project file) it belongs to. */
public class TypeScriptFileWithConfigArgs extends TypeScriptFileObject {
  public LocalFilePath projectFileName;

  public TypeScriptFileWithConfigArgs() {
  }

  public TypeScriptFileWithConfigArgs(@Nullable String file) {
    super(file);
  }
}
