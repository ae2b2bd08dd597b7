package org.bralarex.lang.lexer;

import com.intellij.lexer.DelegateLexer;
import com.intellij.lexer.LexerPosition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps the {@link CoffeeScriptFlexLexer} and reports non-indented literate text as block comments.
 */
public class CoffeeScriptLiterateLexer extends DelegateLexer {

  /**
   * State reported while the lexer is inside non-indented literate text.
   */
  public static final int FIRST_LEVEL_BLOCK_COMMENT_STATE = 0x7fffffff;
  /** Start offset of the current token */
  private int myTokenStart = 0;
  /**
   * Whether the current token belongs to indented code rather than literate text.
   */
  private boolean indented = false;
  /**
   * Whether the previous token ended with a line break, so that
   * {@link #indented} is recomputed for the next token.
   */
  private boolean newLine = false;

  /**
   * A line break followed by a space marks a return to indented code.
   */
  public static final String LINE_BREAK_WITH_INDENT = "\n ";

  public CoffeeScriptLiterateLexer() {
    super(new CoffeeScriptFlexLexer());
  }

  /**
   * Decides whether the current token is code or literate text. At end of input it counts as
   * indented, so the null token type passes through.
   */
  private void calculateTokenEnd() {
    if (myDelegate.getTokenType() == null) {
      indented = true;
      return;
    }

    String text = myDelegate.getTokenText();
    // Indentation is judged only at the start of a line or of the buffer.
    if (newLine || getTokenStart() == 0) {
      indented = text.startsWith(" ");
    }
    newLine = false;

    // A token ending a line defers the decision to the next token.
    if (text.endsWith("\n")) {
      newLine = true;
      return;
    }

    if (text.contains(LINE_BREAK_WITH_INDENT)) {
      indented = true;
      return;
    }

    // If should not be indented skip ahead to see if we get
    // a restart of indentation.
    if (!indented) {
      // In literate text, the delegate runs ahead until a token with "\n " appears. It then steps
      // back one token, so all skipped tokens form one comment from myTokenStart to the delegate's
      // token end.
      LexerPosition lastPosition = null;

      while (myDelegate.getTokenEnd() < myDelegate.getBufferEnd() &&
             myDelegate.getTokenType() != null &&
             !text.contains(LINE_BREAK_WITH_INDENT)) {
        lastPosition = myDelegate.getCurrentPosition();
        myDelegate.advance();
        text = myDelegate.getTokenText();
      }

      if (text.contains(LINE_BREAK_WITH_INDENT) && lastPosition != null) {
        // Restores only the delegate, keeping myTokenStart at the start of the merged comment.
        myDelegate.restore(lastPosition);
      }
    }
  }

  @NotNull
  @Override
  public LexerPosition getCurrentPosition() {
    final LexerPosition currentPosition = super.getCurrentPosition();

    return currentPosition;
  }

  @Override
  public void advance() {
    myDelegate.advance();
    // Records the start before calculateTokenEnd may move the delegate further.
    myTokenStart = myDelegate.getTokenStart();

    calculateTokenEnd();
  }

  @Nullable
  @Override
  public IElementType getTokenType() {
    if (indented) {
      return myDelegate.getTokenType();
    }

    return CoffeeScriptTokenTypes.BLOCK_COMMENT;
  }

  @Override
  public int getState() {
    return indented ? super.getState() : FIRST_LEVEL_BLOCK_COMMENT_STATE;
  }

  @NotNull
  @Override
  public CharSequence getTokenSequence() {
    final CharSequence tokenSequence = super.getTokenSequence();
    return tokenSequence;
  }

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    newLine = indented = false;
    super.start(buffer, startOffset, endOffset, initialState);
    myTokenStart = myDelegate.getTokenStart();

    // When starting mid-buffer, indentation comes from the first character of the token's line.
    // E.g. "a\n  x" from offset 4 scans back to the '\n' at 1 and tests ' ' at 2. Tabs count as
    // whitespace here, unlike the leading-space test.
    if (myTokenStart > 0) {
      int ix = myTokenStart;
      while (ix >= 0 && buffer.charAt(ix) != '\n') {
        ix--;
      }

      indented = StringUtil.isWhiteSpace(buffer.charAt(ix + 1));
    }

    calculateTokenEnd();
  }

  @Override
  public int getTokenStart() {
    return myTokenStart;
  }

  @Override
  public void restore(@NotNull LexerPosition position) {
    super.restore(position);
    myTokenStart = myDelegate.getTokenStart();
    // indented and newLine are not part of the position, so they are recomputed from the restored
    // token.
    calculateTokenEnd();
  }
}
