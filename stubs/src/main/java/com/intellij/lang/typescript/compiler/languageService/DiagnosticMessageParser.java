// Stand-in for the host: the parser of TypeScript diagnostic messages (the engine no folder holds); the built code names it only as the logging category of diagnostic templates.
package com.intellij.lang.typescript.compiler.languageService;

public final class DiagnosticMessageParser {
  public static final DiagnosticMessageParser INSTANCE = new DiagnosticMessageParser();

  private DiagnosticMessageParser() {
  }
}
