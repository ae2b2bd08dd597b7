package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response;

import com.intellij.lang.javascript.service.protocol.LocalFilePath;

/** The body of a diagnostics answer: the diagnostics of each file. */
public class TypeScriptDiagnosticsResponse {
  public DiagnosticsResponseInfo[] infos;

  /** The diagnostics of one file. */
  public static class DiagnosticsResponseInfo {
    public LocalFilePath file;
    public DiagnosticsResponseDiagnostics[] diagnostics;
  }

  /** One diagnostic: its category ("error", "warning", ...), range, text, code, source and related places. */
  public static class DiagnosticsResponseDiagnostics {
    public String category;
    public DiagnosticsResponseDiagnosticsLineInfo start;
    public DiagnosticsResponseDiagnosticsLineInfo end;
    public String text;
    public int code;
    public String source;
    public DiagnosticRelatedInformation[] relatedInformation;
  }

  /** A position as the service counts it: line and offset both from 1. */
  public static class DiagnosticsResponseDiagnosticsLineInfo {
    public int line;
    public int offset;
  }

  /** A place that explains a diagnostic, with its own message and code. */
  public static class DiagnosticRelatedInformation {
    public String message;
    public int code;
    public TypeScriptResponseCommon.FileSpan span;
  }
}
