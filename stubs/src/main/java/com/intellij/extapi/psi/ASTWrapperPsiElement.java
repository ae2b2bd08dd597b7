// Stand-in for the host: a PSI element that wraps a syntax-tree node; its children are those of the node.
package com.intellij.extapi.psi;

import com.intellij.openapi.util.TextRange;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers tree queries through the wrapped node: the parent, siblings and children are the PSI of
 * the node's neighbours, and the text and offsets come from the node. getContainingFile climbs
 * parents until one is a PsiFile, and gives null when none is.
 */
public class ASTWrapperPsiElement implements PsiElement {
  private final ASTNode myNode;

  public ASTWrapperPsiElement(@NotNull ASTNode node) {
    myNode = node;
  }

  @Override
  public @NotNull ASTNode getNode() {
    return myNode;
  }

  @Override
  public @Nullable PsiElement getParent() {
    ASTNode parent = myNode.getTreeParent();
    return parent == null ? null : parent.getPsi();
  }

  @Override
  public @Nullable PsiElement getFirstChild() {
    ASTNode child = myNode.getFirstChildNode();
    return child == null ? null : child.getPsi();
  }

  @Override
  public @Nullable PsiElement getNextSibling() {
    ASTNode next = myNode.getTreeNext();
    return next == null ? null : next.getPsi();
  }

  @Override
  public @Nullable PsiElement getPrevSibling() {
    ASTNode prev = myNode.getTreePrev();
    return prev == null ? null : prev.getPsi();
  }

  @Override
  public PsiElement @NotNull [] getChildren() {
    List<PsiElement> result = new ArrayList<>();
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) result.add(child);
    return result.toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  public @Nullable PsiFile getContainingFile() {
    PsiElement parent = getParent();
    return parent instanceof PsiFile ? (PsiFile)parent : parent == null ? null : parent.getContainingFile();
  }

  @Override
  public @NotNull String getText() {
    return myNode.getText();
  }

  @Override
  public int getTextOffset() {
    return myNode.getStartOffset();
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    visitor.visitElement(this);
  }

  protected @Nullable <T> T findChildByClass(@NotNull Class<T> aClass) {
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (aClass.isInstance(child)) return aClass.cast(child);
    }
    return null;
  }

  protected @Nullable PsiElement findChildByType(@NotNull com.intellij.psi.tree.IElementType type) {
    com.intellij.lang.ASTNode child = myNode.findChildByType(type);
    return child == null ? null : child.getPsi();
  }

  protected @Nullable PsiElement findChildByType(@NotNull com.intellij.psi.tree.TokenSet types) {
    com.intellij.lang.ASTNode child = myNode.findChildByType(types);
    return child == null ? null : child.getPsi();
  }

  /** The direct children whose type is in the filter, as PSI, in order. */
  public <T extends PsiElement> T @NotNull [] getChildrenAsPsiElements(@Nullable com.intellij.psi.tree.TokenSet filter,
                                                                     @NotNull com.intellij.util.ArrayFactory<? extends T> f) {
    com.intellij.lang.ASTNode[] nodes = myNode.getChildren(filter);
    T[] result = f.create(nodes.length);
    for (int i = 0; i < nodes.length; i++) {
      @SuppressWarnings("unchecked") T psi = (T)nodes[i].getPsi();
      result[i] = psi;
    }
    return result;
  }

  protected @NotNull <T> T findNotNullChildByClass(@NotNull Class<T> aClass) {
    T child = findChildByClass(aClass);
    // A missing child fails with IllegalStateException naming the class and this element.
    if (child == null) throw new IllegalStateException("No child of " + aClass.getName() + " in " + this);
    return child;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + myNode.getElementType() + ")";
  }

  protected @NotNull <C> C notNullChild(@Nullable C child) {
    if (child == null) throw new IllegalStateException("A mandatory child is missing in " + this);
    return child;
  }

  /** The language of the node's element type. */
  @Override
  public @NotNull com.intellij.lang.Language getLanguage() {
    return myNode.getElementType().getLanguage();
  }

  @Override
  public int getStartOffsetInParent() {
    ASTNode parent = myNode.getTreeParent();
    // A node with no parent counts as offset 0.
    return parent == null ? 0 : myNode.getStartOffset() - parent.getStartOffset();
  }

  @Override
  public TextRange getTextRange() {
    return TextRange.from(myNode.getStartOffset(), myNode.getTextLength());
  }
}
