package com.intellij.lang.javascript;

import java.io.Reader;

/** The lexer of the FLOW dialect, which its DialectOptionHolder loads by name. */
public class _FLOWLexer extends _JavaScriptLexer {
  public _FLOWLexer(Reader in, boolean highlightMode) {
    super(in, highlightMode, DialectOptionHolder.FLOW);
  }
}
