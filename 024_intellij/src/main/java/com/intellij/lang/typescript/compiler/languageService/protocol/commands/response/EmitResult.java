package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response;

/** The body of a compile answer: the diagnostics of each file compiled. */
public class EmitResult {
  public TypeScriptDiagnosticsResponse.DiagnosticsResponseInfo[] diagnostics = new TypeScriptDiagnosticsResponse.DiagnosticsResponseInfo[0];
}
