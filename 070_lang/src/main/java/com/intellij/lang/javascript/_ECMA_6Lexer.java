package com.intellij.lang.javascript;

import java.io.Reader;

/** The lexer of the ECMA_6 dialect, which its DialectOptionHolder loads by name. */
public class _ECMA_6Lexer extends _JavaScriptLexer {
  public _ECMA_6Lexer(Reader in, boolean highlightMode) {
    super(in, highlightMode, DialectOptionHolder.ECMA_6);
  }
}
