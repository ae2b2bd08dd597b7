// Stand-in for the host: a pair of matching brace tokens.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class BracePair {
  private final IElementType myLeftBrace;
  private final IElementType myRightBrace;
  private final boolean myStructural;

  public BracePair(@NotNull IElementType leftBrace, @NotNull IElementType rightBrace, boolean structural) {
    myLeftBrace = leftBrace;
    myRightBrace = rightBrace;
    myStructural = structural;
  }

  public IElementType getLeftBraceType() {
    return myLeftBrace;
  }

  public IElementType getRightBraceType() {
    return myRightBrace;
  }

  public boolean isStructural() {
    return myStructural;
  }
}
