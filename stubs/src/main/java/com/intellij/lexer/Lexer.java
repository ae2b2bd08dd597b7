// Stand-in for the host: a lexer.
package com.intellij.lexer;

/**
 * The platform's Lexer leaves its core methods abstract, but this stub gives them defaults: start
 * and advance do nothing, there is no token, offsets and state are 0, and the buffer is empty.
 */
public abstract class Lexer {

  public void start(@org.jetbrains.annotations.NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
  }

  public void start(@org.jetbrains.annotations.NotNull CharSequence buffer) {
    start(buffer, 0, buffer.length(), 0);
  }

  public int getState() {
    return 0;
  }

  public @org.jetbrains.annotations.Nullable com.intellij.psi.tree.IElementType getTokenType() {
    return null;
  }

  public int getTokenStart() {
    return 0;
  }

  public int getTokenEnd() {
    return 0;
  }

  public void advance() {
  }

  public @org.jetbrains.annotations.NotNull CharSequence getBufferSequence() {
    return "";
  }

  public int getBufferEnd() {
    return 0;
  }

  /** Where the current token starts, to {@link #restore} the lexer there. */
  public @org.jetbrains.annotations.NotNull LexerPosition getCurrentPosition() {
    int offset = getTokenStart();
    int state = getState();
    return new LexerPosition() {
      @Override
      public int getOffset() {
        return offset;
      }

      @Override
      public int getState() {
        return state;
      }
    };
  }

  /** Lexes again from the position. */
  public void restore(@org.jetbrains.annotations.NotNull LexerPosition position) {
    start(getBufferSequence(), position.getOffset(), getBufferEnd(), position.getState());
  }

  public @org.jetbrains.annotations.NotNull String getTokenText() {
    return getBufferSequence().subSequence(getTokenStart(), getTokenEnd()).toString();
  }
}
