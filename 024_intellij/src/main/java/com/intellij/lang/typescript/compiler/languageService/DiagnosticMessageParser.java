package com.intellij.lang.typescript.compiler.languageService;

/** The parser of TypeScript diagnostic messages; the built code names it as the logging category of diagnostic templates. */
public final class DiagnosticMessageParser {
  public static final DiagnosticMessageParser INSTANCE = new DiagnosticMessageParser();

  private DiagnosticMessageParser() {
  }
}
