// Stand-in for the host: a node of the syntax tree.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public abstract class TreeElement implements ASTNode, com.intellij.openapi.util.UserDataHolder {
  private final IElementType myType;
  /** The node's links in its tree; the parent's children are a chain from its first child. */
  CompositeElement myParent;
  TreeElement myPrev;
  TreeElement myNext;
  /** Counts the edits of every tree; a cached length, text or offset is good while its stamp matches. */
  static int ourModificationStamp;
  private int myStartStamp = -1;
  private int myStartOffset;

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

  @Override
  public @org.jetbrains.annotations.Nullable CompositeElement getTreeParent() {
    return myParent;
  }

  @Override
  public @org.jetbrains.annotations.Nullable ASTNode getTreeNext() {
    return myNext;
  }

  @Override
  public @org.jetbrains.annotations.Nullable ASTNode getTreePrev() {
    return myPrev;
  }

  /** The offset in the text of the tree's root: the end of the previous sibling, else the parent's start. */
  @Override
  public int getStartOffset() {
    if (myStartStamp == ourModificationStamp) return myStartOffset;
    TreeElement first = this;
    while (first.myPrev != null && first.myPrev.myStartStamp != ourModificationStamp) first = first.myPrev;
    int offset = first.myPrev != null ? first.myPrev.myStartOffset + first.myPrev.getTextLength()
                                      : first.myParent == null ? 0 : first.myParent.getStartOffset();
    for (TreeElement node = first; ; node = node.myNext) {
      node.myStartOffset = offset;
      node.myStartStamp = ourModificationStamp;
      if (node == this) return offset;
      offset += node.getTextLength();
    }
  }

  /** A copy of the node and the subtree under it, in no tree. */
  public abstract @NotNull TreeElement copyElement();

  /** Called on the root of a tree after an edit in it; the root of a file's tree brings the file's document up to date. */
  protected void subtreeChanged() {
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
