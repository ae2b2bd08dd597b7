package com.intellij.lang.javascript;

import java.io.Reader;

/** The lexer of the E4X dialect, which its DialectOptionHolder loads by name. */
public class _E4XLexer extends _JavaScriptLexer {
  public _E4XLexer(Reader in, boolean highlightMode) {
    super(in, highlightMode, DialectOptionHolder.E4X);
  }
}
