// Stand-in for the host: a node of the syntax tree.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public abstract class TreeElement implements ASTNode {
  private final IElementType myType;

  protected TreeElement(IElementType type) {
    myType = type;
  }

  @Override
  public @NotNull IElementType getElementType() {
    return myType;
  }

  @Override
  public PsiElement getPsi() {
    return null;
  }
}
