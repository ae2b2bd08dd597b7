package com.intellij.lang.javascript;

import java.io.Reader;

/** The lexer of the JSX dialect, which its DialectOptionHolder loads by name. */
public class _JSXLexer extends _JavaScriptLexer {
  public _JSXLexer(Reader in, boolean highlightMode) {
    super(in, highlightMode, DialectOptionHolder.JSX);
  }
}
