package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response;

import com.intellij.lang.javascript.service.protocol.LocalFilePath;

/** Pieces that many answers of the TypeScript service share, read from their JSON as they are. */
public final class TypeScriptResponseCommon {
  public static final FileSpan[] EMPTY_SPAN_ARRAY = new FileSpan[0];

  private TypeScriptResponseCommon() {
  }

  /** A position as the service counts it: line and offset both from 1. */
  public static class Location {
    public int line;
    public int offset;
  }

  /** A range of a file: its path, start and end. */
  public static class FileSpan {
    public LocalFilePath file;
    public Location start;
    public Location end;
  }
}
