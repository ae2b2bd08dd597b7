package com.intellij.lang.javascript;

import java.io.Reader;

/** The lexer of the JS_IN_JADE dialect, which its DialectOptionHolder loads by name. */
public class _JS_IN_JADELexer extends _JavaScriptLexer {
  public _JS_IN_JADELexer(Reader in, boolean highlightMode) {
    super(in, highlightMode, DialectOptionHolder.JS_IN_JADE);
  }
}
