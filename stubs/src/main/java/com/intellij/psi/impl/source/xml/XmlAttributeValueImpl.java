// Stand-in for the host: the host's XML attribute value node; made without a node, it stands for the tree node it is bound to.
package com.intellij.psi.impl.source.xml;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlAttributeValue;
import org.jetbrains.annotations.NotNull;

public class XmlAttributeValueImpl implements XmlAttributeValue {
  /** The node of a parsed tree this value stands for: the stand-in's tree builds its nodes apart from their PSI. */
  private ASTNode myTreeNode;

  /** Binds the value to the node it stands for; its text, place in the tree and children are then the node's. */
  public void setTreeNode(@NotNull ASTNode node) {
    myTreeNode = node;
  }

  @Override
  public ASTNode getNode() {
    return myTreeNode;
  }

  @Override
  public PsiElement getParent() {
    ASTNode parent = myTreeNode == null ? null : myTreeNode.getTreeParent();
    return parent == null ? null : parent.getPsi();
  }

  @Override
  public PsiElement getFirstChild() {
    ASTNode child = myTreeNode == null ? null : myTreeNode.getFirstChildNode();
    return child == null ? null : child.getPsi();
  }

  @Override
  public PsiElement getNextSibling() {
    ASTNode next = myTreeNode == null ? null : myTreeNode.getTreeNext();
    return next == null ? null : next.getPsi();
  }

  @Override
  public PsiElement getPrevSibling() {
    ASTNode prev = myTreeNode == null ? null : myTreeNode.getTreePrev();
    return prev == null ? null : prev.getPsi();
  }

  @Override
  public PsiElement @NotNull [] getChildren() {
    java.util.List<PsiElement> result = new java.util.ArrayList<>();
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) result.add(child);
    return result.toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  public String getText() {
    return myTreeNode == null ? null : myTreeNode.getText();
  }

  @Override
  public int getTextOffset() {
    return myTreeNode == null ? 0 : myTreeNode.getStartOffset();
  }

  @Override
  public com.intellij.openapi.util.TextRange getTextRange() {
    return myTreeNode == null ? null : myTreeNode.getTextRange();
  }

  /** The language of the file the value is in. */
  @Override
  public @NotNull com.intellij.lang.Language getLanguage() {
    com.intellij.psi.PsiFile file = getContainingFile();
    return file == null ? com.intellij.lang.Language.ANY : file.getLanguage();
  }
}
