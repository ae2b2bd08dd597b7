// Stand-in for the host: a lexer that runs each token of another lexer through a merge function.
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

/**
 * Takes the original lexer's current token lazily, steps past it, and lets the merge function
 * consume the tokens that follow. The merged token ends where the original lexer then stands.
 */
public abstract class MergingLexerAdapterBase extends Lexer {
  private final Lexer myOriginal;
  private IElementType myTokenType;
  private int myTokenStart;
  private int myState;
  private boolean myLocated;

  protected MergingLexerAdapterBase(@NotNull Lexer original) {
    myOriginal = original;
  }

  public abstract MergeFunction getMergeFunction();

  public @NotNull Lexer getOriginal() {
    return myOriginal;
  }

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myOriginal.start(buffer, startOffset, endOffset, initialState);
    myLocated = false;
  }

  private void locateToken() {
    if (myLocated) return;
    myLocated = true;
    myTokenStart = myOriginal.getTokenStart();
    myState = myOriginal.getState();
    myTokenType = myOriginal.getTokenType();
    if (myTokenType != null) {
      myOriginal.advance();
      myTokenType = getMergeFunction().merge(myTokenType, myOriginal);
    }
  }

  @Override
  public int getState() {
    locateToken();
    return myState;
  }

  @Override
  public IElementType getTokenType() {
    locateToken();
    return myTokenType;
  }

  @Override
  public int getTokenStart() {
    locateToken();
    return myTokenStart;
  }

  @Override
  public int getTokenEnd() {
    locateToken();
    return myTokenType == null ? myTokenStart : myOriginal.getTokenStart();
  }

  @Override
  public void advance() {
    locateToken();
    myLocated = false;
  }

  @Override
  public @NotNull CharSequence getBufferSequence() {
    return myOriginal.getBufferSequence();
  }

  @Override
  public int getBufferEnd() {
    return myOriginal.getBufferEnd();
  }
}
