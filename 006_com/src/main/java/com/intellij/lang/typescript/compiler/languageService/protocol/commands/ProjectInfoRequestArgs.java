package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

/** The arguments of a project info request: a file or a config, and whether the answer should list the files. */
public class ProjectInfoRequestArgs extends TypeScriptFileWithConfigArgs {
  public boolean needFileNameList;
}
