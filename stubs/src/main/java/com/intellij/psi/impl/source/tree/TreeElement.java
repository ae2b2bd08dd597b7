// Stand-in for the host: a node of the syntax tree.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public abstract class TreeElement implements ASTNode, com.intellij.openapi.util.UserDataHolder {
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

  /** The parent node; the stand-in keeps no links between nodes. */
  @Override
  public @org.jetbrains.annotations.Nullable CompositeElement getTreeParent() {
    return null;
  }

  /** Walks this node and the subtree under it with the visitor. */
  public void acceptTree(@NotNull RecursiveTreeElementWalkingVisitor visitor) {
    visitor.visitNode(this);
    visitor.elementFinished(this);
  }

  /** The node's range in the file's text. */
  public @NotNull com.intellij.openapi.util.TextRange getTextRange() {
    int start = getStartOffset();
    return new com.intellij.openapi.util.TextRange(start, start + getTextLength());
  }

  /** The PSI manager of the (default) project. */
  public @NotNull com.intellij.psi.PsiManager getManager() {
    return com.intellij.psi.PsiManager.getInstance(com.intellij.openapi.project.ProjectManager.getInstance().getDefaultProject());
  }
}
