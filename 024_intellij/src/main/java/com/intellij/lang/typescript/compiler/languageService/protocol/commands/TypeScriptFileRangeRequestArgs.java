package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

/** The arguments of a request about a range of a file; lines and offsets count from 1, the end is exclusive. */
public class TypeScriptFileRangeRequestArgs extends TypeScriptFileObject {
  public int startLine;
  public int startOffset;
  public int endLine;
  public int endOffset;
}
