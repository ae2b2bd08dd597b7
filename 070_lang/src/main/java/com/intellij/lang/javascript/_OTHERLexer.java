package com.intellij.lang.javascript;

import java.io.Reader;

/** The lexer of the OTHER dialect, which its DialectOptionHolder loads by name. */
public class _OTHERLexer extends _JavaScriptLexer {
  public _OTHERLexer(Reader in, boolean highlightMode) {
    super(in, highlightMode, DialectOptionHolder.OTHER);
  }
}
