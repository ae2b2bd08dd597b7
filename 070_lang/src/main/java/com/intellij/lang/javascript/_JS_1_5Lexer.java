package com.intellij.lang.javascript;

import java.io.Reader;

/** The lexer of the JS_1_5 dialect, which its DialectOptionHolder loads by name. */
public class _JS_1_5Lexer extends _JavaScriptLexer {
  public _JS_1_5Lexer(Reader in, boolean highlightMode) {
    super(in, highlightMode, DialectOptionHolder.JS_1_5);
  }
}
