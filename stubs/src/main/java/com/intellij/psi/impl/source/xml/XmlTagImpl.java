// Stand-in for the host: the host's XML tag node.
package com.intellij.psi.impl.source.xml;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.xml.XmlElementDescriptor;
import org.jetbrains.annotations.NotNull;

import java.util.Map;

public class XmlTagImpl extends com.intellij.psi.impl.source.tree.CompositeElement implements XmlTag {
  public XmlTagImpl(@NotNull IElementType type) {
    super(type);
  }

  /** The node of a parsed tree this tag stands for: the stand-in's tree builds its nodes apart from their PSI. */
  private ASTNode myTreeNode;

  /** Binds the tag to the node it stands for; its text, place in the tree, name and attributes are then the node's. */
  public void setTreeNode(@NotNull ASTNode node) {
    myTreeNode = node;
  }

  public ASTNode getTreeNode() {
    return myTreeNode;
  }

  /** Edits go to the node the tag stands for. */
  @Override
  public void addChild(@NotNull ASTNode child, ASTNode anchorBefore) {
    if (myTreeNode == null) super.addChild(child, anchorBefore); else myTreeNode.addChild(child, anchorBefore);
  }

  @Override
  public void removeChild(@NotNull ASTNode child) {
    if (myTreeNode == null) super.removeChild(child); else myTreeNode.removeChild(child);
  }

  @Override
  public void removeRange(@NotNull ASTNode firstNodeToRemove, ASTNode firstNodeToKeep) {
    if (myTreeNode == null) super.removeRange(firstNodeToRemove, firstNodeToKeep); else myTreeNode.removeRange(firstNodeToRemove, firstNodeToKeep);
  }

  @Override
  public void replaceChild(@NotNull ASTNode oldChild, @NotNull ASTNode newChild) {
    if (myTreeNode == null) super.replaceChild(oldChild, newChild); else myTreeNode.replaceChild(oldChild, newChild);
  }

  @Override
  public @NotNull com.intellij.psi.impl.source.tree.TreeElement copyElement() {
    return myTreeNode == null ? super.copyElement() : ((com.intellij.psi.impl.source.tree.TreeElement)myTreeNode).copyElement();
  }

  @Override
  public @NotNull String getText() {
    return myTreeNode == null ? "" : myTreeNode.getText();
  }

  @Override
  public int getStartOffset() {
    return myTreeNode == null ? 0 : myTreeNode.getStartOffset();
  }

  @Override
  public com.intellij.psi.impl.source.tree.CompositeElement getTreeParent() {
    return myTreeNode == null ? null : (com.intellij.psi.impl.source.tree.CompositeElement)myTreeNode.getTreeParent();
  }

  @Override
  public ASTNode getFirstChildNode() {
    return myTreeNode == null ? null : myTreeNode.getFirstChildNode();
  }

  @Override
  public ASTNode getLastChildNode() {
    return myTreeNode == null ? null : myTreeNode.getLastChildNode();
  }

  @Override
  public ASTNode getTreeNext() {
    return myTreeNode == null ? null : myTreeNode.getTreeNext();
  }

  @Override
  public ASTNode getTreePrev() {
    return myTreeNode == null ? null : myTreeNode.getTreePrev();
  }

  @Override
  public PsiElement getParent() {
    ASTNode parent = getTreeParent();
    return parent == null ? null : parent.getPsi();
  }

  /** The PSI of the node's children and siblings, as the tree holds them. */
  @Override
  public PsiElement getFirstChild() {
    ASTNode child = getFirstChildNode();
    return child == null ? null : child.getPsi();
  }

  @Override
  public PsiElement getNextSibling() {
    ASTNode next = getTreeNext();
    return next == null ? null : next.getPsi();
  }

  @Override
  public PsiElement getPrevSibling() {
    ASTNode prev = getTreePrev();
    return prev == null ? null : prev.getPsi();
  }

  @Override
  public PsiElement @NotNull [] getChildren() {
    java.util.List<PsiElement> children = new java.util.ArrayList<>();
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) children.add(child);
    return children.toArray(PsiElement.EMPTY_ARRAY);
  }

  /** The name token after the tag's start ("" where there is none). */
  @Override
  public @NotNull String getName() {
    ASTNode name = findChildByType(com.intellij.psi.tree.TokenSet.create(XmlTokenType.XML_NAME, XmlTokenType.XML_TAG_NAME));
    return name == null ? "" : name.getText();
  }

  /** The value of the attribute of that name, without its quotes: the text after its "=" (null without the attribute). */
  @Override
  public String getAttributeValue(@NotNull String qualifiedName) {
    for (ASTNode attribute : getChildren(com.intellij.psi.tree.TokenSet.create(XmlElementType.XML_ATTRIBUTE))) {
      ASTNode name = attribute.getFirstChildNode();
      if (name == null || !qualifiedName.equals(name.getText())) continue;
      String text = attribute.getText();
      String value = text.indexOf('=') < 0 ? "" : text.substring(text.indexOf('=') + 1).trim();
      return value.length() >= 2 && (value.charAt(0) == '"' || value.charAt(0) == '\'') ? value.substring(1, value.length() - 1) : value;
    }
    return null;
  }

  private static final com.intellij.psi.tree.TokenSet NAMES = com.intellij.psi.tree.TokenSet.create(XmlTokenType.XML_NAME, XmlTokenType.XML_TAG_NAME);

  /** The reference of the tag's name, made by the first XML extension registered for the file's kind (null without a name). */
  @Override
  public com.intellij.psi.PsiReference getReference() {
    return nameReference(findChildByType(NAMES), true);
  }

  /** The references of the tag's name and of the name in its end tag, where it has one. */
  @Override
  public com.intellij.psi.PsiReference @NotNull [] getReferences() {
    ASTNode endTag = findChildByType(XmlTokenType.XML_END_TAG_START);
    return java.util.stream.Stream.of(getReference(), endTag == null ? null : nameReference(findChildByType(NAMES, endTag), false))
      .filter(java.util.Objects::nonNull).toArray(com.intellij.psi.PsiReference[]::new);
  }

  private com.intellij.psi.PsiReference nameReference(ASTNode name, boolean startTag) {
    if (name == null) return null;
    for (com.intellij.xml.XmlExtension extension : com.intellij.openapi.extensions.ExtensionPointName.<com.intellij.xml.XmlExtension>create("com.intellij.xml.xmlExtension").getExtensionList()) {
      if (extension.isAvailable(getContainingFile())) return extension.createTagNameReference(name, startTag);
    }
    return null;
  }

  @Override
  public int getTextLength() {
    return getText().length();
  }

  @Override
  public PsiElement getPsi() {
    return this;
  }

  @Override
  public ASTNode getNode() {
    return this;
  }

  public boolean isCaseSensitive() {
    return true;
  }

  public XmlElementDescriptor getDescriptor() {
    return null;
  }

  protected void cacheOneAttributeValue(String name, String value, Map<String, String> attributesValueMap) {
    attributesValueMap.put(name, value);
  }

  @Override
  public com.intellij.openapi.util.TextRange getTextRange() {
    return super.getTextRange();
  }

  @Override
  public int getStartOffsetInParent() {
    return XmlTag.super.getStartOffsetInParent();
  }
}
