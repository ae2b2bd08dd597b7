// Stand-in for the host: an inner node of the syntax tree; its text is that of its children, and it takes edits.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompositeElement extends TreeElement {
  private TreeElement myFirstChild;
  private TreeElement myLastChild;
  private int myTextStamp = -1;
  private String myText;
  private PsiElement myPsi;

  public CompositeElement(@NotNull IElementType type) {
    super(type);
  }

  @Override
  public @Nullable ASTNode getFirstChildNode() {
    return myFirstChild;
  }

  @Override
  public @Nullable ASTNode getLastChildNode() {
    return myLastChild;
  }

  @Override
  public @NotNull String getText() {
    if (myTextStamp != ourModificationStamp) {
      StringBuilder text = new StringBuilder();
      for (TreeElement child = myFirstChild; child != null; child = child.myNext) text.append(child.getText());
      myText = text.toString();
      myTextStamp = ourModificationStamp;
    }
    return myText;
  }

  @Override
  public int getTextLength() {
    return getText().length();
  }

  /** The element the parser definition of the type's language makes for the node (a plain wrapper without one). */
  @Override
  public PsiElement getPsi() {
    if (myPsi == null) {
      com.intellij.lang.ParserDefinition definition = com.intellij.lang.LanguageParserDefinitions.INSTANCE.forLanguage(getElementType().getLanguage());
      myPsi = definition != null ? definition.createElement(this) : new com.intellij.extapi.psi.ASTWrapperPsiElement(this);
    }
    return myPsi;
  }

  @Override
  public @NotNull TreeElement copyElement() {
    CompositeElement copy = new CompositeElement(getElementType());
    copyChildrenTo(copy);
    return copy;
  }

  /** Adds copies of the children to the (new) node. */
  protected final void copyChildrenTo(@NotNull CompositeElement copy) {
    for (TreeElement child = myFirstChild; child != null; child = child.myNext) copy.insert(child.copyElement(), null);
  }

  /** Adds the node (in no tree) as the last child, telling no one: for a tree being built. */
  public void rawAddChildren(@NotNull TreeElement child) {
    insert(child, null);
    ourModificationStamp++;
  }

  public void rawAddChildrenWithoutNotifications(@NotNull TreeElement child) {
    rawAddChildren(child);
  }

  @Override
  public void addChild(@NotNull ASTNode child) {
    addChild(child, null);
  }

  /** Adds the node before the anchor (last without one), taking it out of any tree it is in. */
  @Override
  public void addChild(@NotNull ASTNode child, @Nullable ASTNode anchorBefore) {
    TreeElement node = real(child);
    TreeElement anchor = anchorBefore == null ? null : real(anchorBefore);
    if (node == anchor) return;
    detach(node);
    insert(node, anchor);
    changed();
  }

  @Override
  public void removeChild(@NotNull ASTNode child) {
    unlink(real(child));
    changed();
  }

  /** Removes the siblings from the first up to (not with) the first to keep (to the end without one). */
  @Override
  public void removeRange(@NotNull ASTNode firstNodeToRemove, @Nullable ASTNode firstNodeToKeep) {
    TreeElement stop = firstNodeToKeep == null ? null : real(firstNodeToKeep);
    for (TreeElement node = real(firstNodeToRemove), next; node != null && node != stop; node = next) {
      next = node.myNext;
      unlink(node);
    }
    changed();
  }

  /** Puts the new node (taken out of any tree it is in) where the old child was. */
  @Override
  public void replaceChild(@NotNull ASTNode oldChild, @NotNull ASTNode newChild) {
    TreeElement old = real(oldChild), node = real(newChild);
    if (old == node) return;
    detach(node);
    insert(node, old);
    unlink(old);
    changed();
  }

  /** The node of the tree that the given one stands for (a tag of the host's XML is its own node over a tree node). */
  private static TreeElement real(@NotNull ASTNode node) {
    if (node instanceof com.intellij.psi.impl.source.xml.XmlTagImpl && ((com.intellij.psi.impl.source.xml.XmlTagImpl)node).getTreeNode() != null) {
      return (TreeElement)((com.intellij.psi.impl.source.xml.XmlTagImpl)node).getTreeNode();
    }
    return (TreeElement)node;
  }

  private void insert(@NotNull TreeElement node, @Nullable TreeElement anchorBefore) {
    node.myParent = this;
    node.myNext = anchorBefore;
    node.myPrev = anchorBefore == null ? myLastChild : anchorBefore.myPrev;
    if (node.myPrev == null) myFirstChild = node; else node.myPrev.myNext = node;
    if (anchorBefore == null) myLastChild = node; else anchorBefore.myPrev = node;
  }

  /** Takes the node out of the tree it is in (another tree is told of it). */
  private void detach(@NotNull TreeElement node) {
    CompositeElement parent = node.myParent;
    unlink(node);
    if (parent == null) return;
    TreeElement root = parent, ours = this;
    while (root.myParent != null) root = root.myParent;
    while (ours.myParent != null) ours = ours.myParent;
    if (root != ours) parent.changed();
  }

  private static void unlink(@NotNull TreeElement node) {
    CompositeElement parent = node.myParent;
    if (parent == null) return;
    if (node.myPrev == null) parent.myFirstChild = node.myNext; else node.myPrev.myNext = node.myNext;
    if (node.myNext == null) parent.myLastChild = node.myPrev; else node.myNext.myPrev = node.myPrev;
    node.myParent = null;
    node.myPrev = null;
    node.myNext = null;
  }

  /** Marks every cached text and offset stale and tells the root of this tree. */
  private void changed() {
    ourModificationStamp++;
    TreeElement root = this;
    while (root.myParent != null) root = root.myParent;
    root.subtreeChanged();
  }
}
