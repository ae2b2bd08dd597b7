package com.intellij.lang.javascript;

import java.io.Reader;

/** The lexer of the TSX dialect, which its DialectOptionHolder loads by name. */
public class _TSXLexer extends _JavaScriptLexer {
  public _TSXLexer(Reader in, boolean highlightMode) {
    super(in, highlightMode, DialectOptionHolder.TSX);
  }
}
