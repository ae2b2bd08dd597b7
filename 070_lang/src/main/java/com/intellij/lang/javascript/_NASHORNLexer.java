package com.intellij.lang.javascript;

import java.io.Reader;

/** The lexer of the NASHORN dialect, which its DialectOptionHolder loads by name. */
public class _NASHORNLexer extends _JavaScriptLexer {
  public _NASHORNLexer(Reader in, boolean highlightMode) {
    super(in, highlightMode, DialectOptionHolder.NASHORN);
  }
}
