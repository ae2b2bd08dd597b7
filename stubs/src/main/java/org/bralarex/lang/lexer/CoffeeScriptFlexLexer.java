// Stand-in for the host: the CoffeeScript lexer, which the tree lacks; it only splits the text into runs of white space and runs of other characters.
package org.bralarex.lang.lexer;

import com.intellij.lang.Language;
import com.intellij.lexer.Lexer;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each maximal run of white space becomes one WHITE_SPACE token and every other run one TEXT
 * token, and start ignores initialState, unlike a real lexer that resumes in that state.
 */
public class CoffeeScriptFlexLexer extends Lexer {
  private static final IElementType TEXT = new IElementType("COFFEE_SCRIPT_TEXT", Language.ANY);
  private CharSequence myBuffer = "";
  private int myStart;
  private int myEnd;
  private int myBufferEnd;

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    myBufferEnd = endOffset;
    myEnd = startOffset;
    advance();
  }

  @Override
  public void advance() {
    myStart = myEnd;
    if (myStart >= myBufferEnd) return;
    boolean space = Character.isWhitespace(myBuffer.charAt(myStart));
    while (myEnd < myBufferEnd && Character.isWhitespace(myBuffer.charAt(myEnd)) == space) myEnd++;
  }

  @Override
  public @Nullable IElementType getTokenType() {
    if (myStart >= myBufferEnd) return null;
    return Character.isWhitespace(myBuffer.charAt(myStart)) ? TokenType.WHITE_SPACE : TEXT;
  }

  @Override
  public int getTokenStart() {
    return myStart;
  }

  @Override
  public int getTokenEnd() {
    return myEnd;
  }

  @Override
  public @NotNull CharSequence getBufferSequence() {
    return myBuffer;
  }

  @Override
  public int getBufferEnd() {
    return myBufferEnd;
  }
}
