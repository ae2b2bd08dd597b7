package com.intellij.lang.javascript;

import java.io.Reader;

/** The lexer of the TS dialect, which its DialectOptionHolder loads by name. */
public class _TSLexer extends _JavaScriptLexer {
  public _TSLexer(Reader in, boolean highlightMode) {
    super(in, highlightMode, DialectOptionHolder.TS);
  }
}
