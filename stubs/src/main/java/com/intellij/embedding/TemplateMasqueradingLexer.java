// Stand-in for the host: a lexer that shows embedded code to its own language's parser as one stream, hiding the template's markers.
package com.intellij.embedding;

import com.intellij.lexer.Lexer;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TemplateMasqueradingLexer extends Lexer {
  /** The type of a hidden code marker (such as "-" or "=") before embedded code. */
  public static final IElementType MINUS_TYPE = new IElementType("MINUS", null);

  protected final MyLexer myDelegate;

  protected TemplateMasqueradingLexer(@NotNull MyLexer delegate) {
    myDelegate = delegate;
  }

  /** The token type the embedded language's parser sees (null: hidden). */
  public abstract @Nullable IElementType getMasqueTokenType();

  /** The token text the embedded language's parser sees (null: hidden). */
  public abstract @Nullable String getMasqueTokenText();

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myDelegate.start(buffer, startOffset, endOffset, initialState);
  }

  @Override
  public int getState() {
    return myDelegate.getState();
  }

  @Override
  public @Nullable IElementType getTokenType() {
    return myDelegate.getTokenType();
  }

  @Override
  public int getTokenStart() {
    return myDelegate.getTokenStart();
  }

  @Override
  public int getTokenEnd() {
    return myDelegate.getTokenEnd();
  }

  @Override
  public void advance() {
    myDelegate.advance();
  }

  @Override
  public @NotNull CharSequence getBufferSequence() {
    return myDelegate.getBufferSequence();
  }

  @Override
  public int getBufferEnd() {
    return myDelegate.getBufferEnd();
  }

  /**
   * Splits the text into indents, embedded template content and code runs; a code run (state 1) is lexed by the
   * embedded language's lexer. State 3 is the end of input.
   */
  protected abstract static class MyLexer extends Lexer {
    protected final int myIndent;
    protected final Lexer myDelegate;
    protected CharSequence myBuffer = "";
    protected int myTokenStart;
    protected int myTokenEnd;
    protected int myEndOffset;
    protected int myState;
    protected IElementType myTokenType;

    protected MyLexer(int indent, @NotNull Lexer delegate) {
      myIndent = indent;
      myDelegate = delegate;
    }

    protected abstract int getDelegateState(int state);

    protected abstract IElementType getIndentTokenType();

    protected abstract IElementType getEmbeddedContentTokenType();

    protected abstract int getEmbeddedCodeStartMarkerLength();

    protected abstract int findNonWhitespace(int offset);

    protected abstract int findEolForRubyCode(int offset);

    /** The end of the block whose lines are indented deeper than the base indent, from the offset on. */
    protected int findEndByIndent(int offset) {
      while (offset < myEndOffset) {
        int lineEnd = offset;
        while (lineEnd < myEndOffset && myBuffer.charAt(lineEnd) != '\n') lineEnd++;
        if (lineEnd == myEndOffset) return myEndOffset;
        int next = lineEnd + 1;
        int indent = 0;
        while (next + indent < myEndOffset && (myBuffer.charAt(next + indent) == ' ' || myBuffer.charAt(next + indent) == '\t')) indent++;
        if (next + indent < myEndOffset && myBuffer.charAt(next + indent) != '\n' && indent <= myIndent) return lineEnd;
        offset = next;
      }
      return myEndOffset;
    }

    @Override
    public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
      myBuffer = buffer;
      myTokenStart = startOffset;
      myTokenEnd = startOffset;
      myEndOffset = endOffset;
      myState = 0;
      myTokenType = null;
      if (startOffset < endOffset) {
        advance();
      }
      else {
        myState = 3;
      }
    }

    @Override
    public int getState() {
      return myState;
    }

    @Override
    public @Nullable IElementType getTokenType() {
      if (myState == 3) return null;
      return myState == 1 ? myDelegate.getTokenType() : myTokenType;
    }

    @Override
    public int getTokenStart() {
      return myState == 1 ? myDelegate.getTokenStart() : myTokenStart;
    }

    @Override
    public int getTokenEnd() {
      return myState == 1 ? myDelegate.getTokenEnd() : myTokenEnd;
    }

    @Override
    public @NotNull CharSequence getBufferSequence() {
      return myBuffer;
    }

    @Override
    public int getBufferEnd() {
      return myEndOffset;
    }
  }
}
