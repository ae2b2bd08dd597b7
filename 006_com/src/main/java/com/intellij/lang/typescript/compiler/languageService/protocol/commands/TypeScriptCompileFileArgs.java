package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.LocalFilePath;

/**
 * The arguments of a compile request: the file (or, with no file, the whole project of the config), whether the
 * compile was asked for explicitly (forced) and wants the full answer, and the roots that the out directory's macros
 * stand for.
 */
public class TypeScriptCompileFileArgs extends TypeScriptFileWithConfigArgs {
  public boolean richResponse;
  public boolean forced;
  public LocalFilePath contentRootForMacro;
  public LocalFilePath sourceRootForMacro;
}
