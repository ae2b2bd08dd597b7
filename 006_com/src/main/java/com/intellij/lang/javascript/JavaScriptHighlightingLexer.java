package com.intellij.lang.javascript;

import com.intellij.lexer.DelegateLexer;

import org.jetbrains.annotations.NotNull;

/** The JavaScript lexer of a dialect in highlighting mode: the dialect's flex adapter, started for highlighting. */
public class JavaScriptHighlightingLexer extends DelegateLexer {
  public JavaScriptHighlightingLexer(@NotNull DialectOptionHolder optionHolder) {
    super(new JSFlexAdapter(optionHolder, true));
  }
}
