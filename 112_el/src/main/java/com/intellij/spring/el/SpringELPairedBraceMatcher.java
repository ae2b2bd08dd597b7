/*
 * Tells the editor which SpEL tokens pair up for brace matching: square brackets, parentheses and
 * curly braces.
 */
package com.intellij.spring.el;

import com.intellij.lang.BracePair;
import com.intellij.lang.PairedBraceMatcher;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.spring.el.lexer.SpringELTokenType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringELPairedBraceMatcher implements PairedBraceMatcher{
  /**
   * None of the three pairs is structural, because the third argument is false for each of them.
   */
  private final BracePair[] pairs =
      new BracePair[]{
        new BracePair(SpringELTokenType.SPEL_LBRACKET, SpringELTokenType.SPEL_RBRACKET, false),
        new BracePair(SpringELTokenType.SPEL_LPARENTH, SpringELTokenType.SPEL_RPARENTH, false),
        new BracePair(SpringELTokenType.SPEL_L_CURLY, SpringELTokenType.SPEL_R_CURLY, false)
        };

  @NotNull
  public BracePair[] getPairs() {
    return pairs;
  }

  /**
   * Returning true allows a paired brace before any following token type, whatever the context.
   */
  public boolean isPairedBracesAllowedBeforeType(@NotNull IElementType lbraceType, @Nullable IElementType contextType) {
    return true;
  }

  /**
   * The construct starts at the opening brace itself, with no search backwards for a preceding
   * header.
   */
  public int getCodeConstructStart(PsiFile file, int openingBraceOffset) {
    return openingBraceOffset;
  }
}
