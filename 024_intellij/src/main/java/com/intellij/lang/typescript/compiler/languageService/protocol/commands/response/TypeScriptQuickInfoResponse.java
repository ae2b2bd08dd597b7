package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response;

/** The body of the service's quick info answer: the text of the symbol's declaration and its documentation. */
public class TypeScriptQuickInfoResponse {
  public String displayString;
  public String documentation;
}
