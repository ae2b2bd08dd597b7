// Stand-in for the host: the Ruby parser's view of the token stream (here it hands the tokens straight through).
package org.jetbrains.plugins.ruby.ruby.lang.parser.parsingUtils;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.sdk.LanguageLevel;

public class RBuilderImpl {
  protected final PsiBuilder myBuilder;
  private final LanguageLevel myLanguageLevel;

  public RBuilderImpl(@NotNull PsiBuilder builder, LanguageLevel languageLevel) {
    myBuilder = builder;
    myLanguageLevel = languageLevel;
  }

  public void error(@NotNull String error) {
    myBuilder.error(error);
  }

  public boolean isAcceptableErrorToken(IElementType tokenType) {
    return false;
  }

  public void startScope(TokenSet acceptedTokens) {
  }

  public void finishScope() {
  }

  public @Nullable IElementType getTokenType() {
    return myBuilder.getTokenType();
  }

  /**
   * Gives the current token even when it ends a line; the Ruby plugin's builder looks past
   * end-of-line tokens here.
   */
  public @Nullable IElementType getNotEolTokenType() {
    return myBuilder.getTokenType();
  }

  public int getTokenStart() {
    return myBuilder.getCurrentOffset();
  }

  public int getTokenLength() {
    String text = myBuilder.getTokenText();
    return text == null ? 0 : text.length();
  }

  public int getNotEolTokenLength() {
    return getTokenLength();
  }

  public int getNotEolTokenStart() {
    return getTokenStart();
  }

  public void advanceLexer() {
    myBuilder.advanceLexer();
    invalidateNextTokens();
  }

  public void matchIgnoreEOL(IElementType token) {
    if (getNotEolTokenType() == token) advanceLexer();
  }

  public void invalidateNextTokens() {
  }
}
