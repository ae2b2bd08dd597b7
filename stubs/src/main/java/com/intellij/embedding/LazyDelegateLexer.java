// Stand-in for the host: a lexer that creates its delegate on first use.
package com.intellij.embedding;

import com.intellij.lexer.Lexer;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LazyDelegateLexer extends Lexer {
  private Lexer myDelegate;

  protected abstract Lexer createDelegate();

  private Lexer getDelegate() {
    if (myDelegate == null) myDelegate = createDelegate();
    return myDelegate;
  }

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    getDelegate().start(buffer, startOffset, endOffset, initialState);
  }

  @Override
  public int getState() {
    return getDelegate().getState();
  }

  @Override
  public @Nullable IElementType getTokenType() {
    return getDelegate().getTokenType();
  }

  @Override
  public int getTokenStart() {
    return getDelegate().getTokenStart();
  }

  @Override
  public int getTokenEnd() {
    return getDelegate().getTokenEnd();
  }

  @Override
  public void advance() {
    getDelegate().advance();
  }

  @Override
  public @NotNull CharSequence getBufferSequence() {
    return getDelegate().getBufferSequence();
  }

  @Override
  public int getBufferEnd() {
    return getDelegate().getBufferEnd();
  }
}
