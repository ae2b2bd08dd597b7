// Stand-in for the host: the Ruby engine's lexer for highlighting (hands the wrapped lexer's tokens through).
package org.jetbrains.plugins.ruby.ruby.lang.highlighter;

import com.intellij.lexer.Lexer;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every call goes straight to the wrapped lexer, so this stub adds no highlighting-specific token
 * handling.
 */
public class RubyHighlightingLexerAdapter extends Lexer {
  private final Lexer myLexer;

  public RubyHighlightingLexerAdapter(@NotNull Lexer lexer) {
    myLexer = lexer;
  }

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myLexer.start(buffer, startOffset, endOffset, initialState);
  }

  @Override
  public int getState() {
    return myLexer.getState();
  }

  @Override
  public @Nullable IElementType getTokenType() {
    return myLexer.getTokenType();
  }

  @Override
  public int getTokenStart() {
    return myLexer.getTokenStart();
  }

  @Override
  public int getTokenEnd() {
    return myLexer.getTokenEnd();
  }

  @Override
  public void advance() {
    myLexer.advance();
  }

  @Override
  public @NotNull CharSequence getBufferSequence() {
    return myLexer.getBufferSequence();
  }

  @Override
  public int getBufferEnd() {
    return myLexer.getBufferEnd();
  }
}
