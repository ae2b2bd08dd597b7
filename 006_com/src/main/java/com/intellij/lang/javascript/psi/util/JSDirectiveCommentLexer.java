package com.intellij.lang.javascript.psi.util;

import com.intellij.lexer.DelegateLexer;
import com.intellij.lexer.Lexer;

import org.jetbrains.annotations.NotNull;

/**
 * Wraps a JavaScript lexer for the directive comments ({@code /*global a, b *}{@code /}). A directive comment is lexed as a
 * C-style comment (see {@link JSDirectiveCommentUtil#isDirectiveCommentTokenType}), so the tokens pass through unchanged.
 */
public class JSDirectiveCommentLexer extends DelegateLexer {
  public JSDirectiveCommentLexer(@NotNull Lexer delegate) {
    super(delegate);
  }
}
