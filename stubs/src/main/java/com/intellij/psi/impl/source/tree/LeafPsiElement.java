// Stand-in for the host: a leaf of the syntax tree (a token) that is its own PSI element.
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public abstract class LeafPsiElement implements PsiElement {
  private final IElementType myType;

  protected LeafPsiElement(@NotNull IElementType type) {
    myType = type;
  }

  public @NotNull IElementType getElementType() {
    return myType;
  }

  public int getStartOffset() {
    return getTextRange().getStartOffset();
  }
}
