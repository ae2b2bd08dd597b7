// Stand-in for the host: a leaf of the syntax tree (a token) that is its own PSI element.
package com.intellij.psi.impl.source.tree;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class LeafPsiElement extends ASTWrapperPsiElement {
  public LeafPsiElement(@NotNull ASTNode node) {
    super(node);
  }

  /** A token of the type that stands in no tree. */
  protected LeafPsiElement(@NotNull IElementType type) {
    this((ASTNode)() -> type);
  }

  public @NotNull IElementType getElementType() {
    return getNode().getElementType();
  }

  public int getStartOffset() {
    return getTextRange().getStartOffset();
  }
}
