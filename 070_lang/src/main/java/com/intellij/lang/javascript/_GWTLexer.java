package com.intellij.lang.javascript;

import java.io.Reader;

/** The lexer of the GWT dialect, which its DialectOptionHolder loads by name. */
public class _GWTLexer extends _JavaScriptLexer {
  public _GWTLexer(Reader in, boolean highlightMode) {
    super(in, highlightMode, DialectOptionHolder.GWT);
  }
}
