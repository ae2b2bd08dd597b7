// Stand-in for the host: a lexer over a JFlex-generated lexer.
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;

/**
 * Wraps a generated lexer and fetches each token lazily: the first query after start or advance
 * makes the single call to the generated lexer's advance.
 */
public class FlexAdapter extends Lexer {
  private final FlexLexer myFlex;
  private CharSequence myText = "";
  private int myBufferEnd;
  private IElementType myTokenType;
  private int myTokenStart;
  private int myTokenEnd;
  private int myState;
  private boolean myLocated;

  public FlexAdapter(@NotNull FlexLexer flex) {
    myFlex = flex;
  }

  public @NotNull FlexLexer getFlex() {
    return myFlex;
  }

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myText = buffer;
    myBufferEnd = endOffset;
    myTokenEnd = startOffset;
    myFlex.reset(buffer, startOffset, endOffset, initialState);
    myLocated = false;
  }

  private void locateToken() {
    if (myLocated) return;
    myLocated = true;
    myState = myFlex.yystate();
    try {
      myTokenType = myFlex.advance();
    }
    catch (IOException e) {
      // This stub rethrows a read failure unchecked, while the platform's FlexAdapter turns it
      // into one bad-character token that runs to the buffer end.
      throw new RuntimeException(e);
    }
    myTokenStart = myTokenType == null ? myBufferEnd : myFlex.getTokenStart();
    myTokenEnd = myTokenType == null ? myBufferEnd : myFlex.getTokenEnd();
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
    return myTokenEnd;
  }

  @Override
  public void advance() {
    locateToken();
    myLocated = false;
  }

  @Override
  public @NotNull CharSequence getBufferSequence() {
    return myText;
  }

  @Override
  public int getBufferEnd() {
    return myBufferEnd;
  }
}
