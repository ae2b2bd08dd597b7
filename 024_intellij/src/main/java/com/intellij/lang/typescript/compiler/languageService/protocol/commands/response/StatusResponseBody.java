package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response;

/** The body of the status answer: whether the project is compiled as a whole rather than file by file. */
public class StatusResponseBody {
  public boolean compileOverride;
}
