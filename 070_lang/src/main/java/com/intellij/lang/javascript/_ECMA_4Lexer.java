package com.intellij.lang.javascript;

import java.io.Reader;

/** The lexer of the ECMA_4 dialect, which its DialectOptionHolder loads by name. */
public class _ECMA_4Lexer extends _JavaScriptLexer {
  public _ECMA_4Lexer(Reader in, boolean highlightMode) {
    super(in, highlightMode, DialectOptionHolder.ECMA_4);
  }
}
