/*
 * Builds ASTNode trees by hand for PSI tests. node creates an inner node from finished children:
 * it joins their text into its own, links each child back to it, and gets its PSI lazily from the
 * given factory. token makes a leaf whose PSI is a minimal element built at once. Navigation to
 * parent and next sibling goes through the parent's child list. Because a node's text is fixed
 * when it is made, trees are built bottom-up.
 */
package com.intellij.lang.puppet.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** A syntax tree built by hand, the way a parser would leave it; each node's PSI comes from the language's node factory. */
public final class HandBuiltTree implements ASTNode {
  private final IElementType myType;
  private final String myText;
  /**
   * Null for tokens; that is harmless because a token's PSI is set at creation, so getPsi never
   * calls the factory for a leaf.
   */
  private final Function<ASTNode, PsiElement> myFactory;
  private final List<HandBuiltTree> myChildren = new ArrayList<>();
  /**
   * Null for a root; set when the node is passed to node as a child.
   */
  private HandBuiltTree myParent;
  /**
   * Cached PSI, so repeated getPsi calls return the same object and identity checks such as
   * assertSame hold.
   */
  private PsiElement myPsi;

  private HandBuiltTree(IElementType type, String text, Function<ASTNode, PsiElement> factory) {
    myType = type;
    myText = text;
    myFactory = factory;
  }

  public static HandBuiltTree node(Function<ASTNode, PsiElement> factory, IElementType type, HandBuiltTree... children) {
    StringBuilder text = new StringBuilder();
    // The parent's text is the concatenation of its children's: "{ " and "}" give "{ }".
    for (HandBuiltTree child : children) text.append(child.myText);
    HandBuiltTree node = new HandBuiltTree(type, text.toString(), factory);
    for (HandBuiltTree child : children) {
      child.myParent = node;
      node.myChildren.add(child);
    }
    return node;
  }

  /** A leaf token: its PSI is a plain element. */
  public static HandBuiltTree token(String text) {
    // A leaf's PSI answers parent, next sibling and text straight from this tree, so element
    // accessors can walk it like parsed PSI.
    HandBuiltTree leaf = new HandBuiltTree(new IElementType("TOKEN", null), text, null);
    leaf.myPsi = new PsiElement() {
      @Override public PsiElement getParent() { return leaf.myParent.getPsi(); }
      @Override public PsiElement getNextSibling() { ASTNode next = leaf.getTreeNext(); return next == null ? null : next.getPsi(); }
      @Override public String getText() { return text; }
    };
    return leaf;
  }

  @Override public @NotNull IElementType getElementType() { return myType; }
  @Override public @NotNull String getText() { return myText; }
  @Override public PsiElement getPsi() {
    // Created on first use through the factory, then reused.
    if (myPsi == null) myPsi = myFactory.apply(this);
    return myPsi;
  }
  @Override public ASTNode getTreeParent() { return myParent; }
  @Override public ASTNode getFirstChildNode() { return myChildren.isEmpty() ? null : myChildren.get(0); }
  @Override public ASTNode getTreeNext() {
    if (myParent == null) return null;
    // The node is found by identity in its parent's list (equals is not overridden), and the next
    // entry is returned, or null for the last child.
    int i = myParent.myChildren.indexOf(this);
    return i + 1 < myParent.myChildren.size() ? myParent.myChildren.get(i + 1) : null;
  }
}
