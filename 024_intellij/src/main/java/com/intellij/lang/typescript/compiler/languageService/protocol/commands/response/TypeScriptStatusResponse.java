package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response;

/** The service's answer to the status command. */
public class TypeScriptStatusResponse {
  public StatusResponseBody body;
}
