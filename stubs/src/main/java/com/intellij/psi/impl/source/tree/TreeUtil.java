// Stand-in for the host: searches over syntax tree nodes.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TreeUtil {
  private TreeUtil() {
  }

  /** The nearest ancestor (not the node itself) of the given type. */
  public static @Nullable ASTNode findParent(@NotNull ASTNode element, @NotNull IElementType type) {
    return findParent(element, TokenSet.create(type));
  }

  /** The nearest ancestor (not the node itself) of one of the types. */
  public static @Nullable ASTNode findParent(@NotNull ASTNode element, @NotNull TokenSet types) {
    for (ASTNode parent = element.getTreeParent(); parent != null; parent = parent.getTreeParent()) {
      if (types.contains(parent.getElementType())) return parent;
    }
    return null;
  }

  /** The root of the node's tree when it is a file element. */
  public static @Nullable FileElement getFileElement(@NotNull TreeElement element) {
    ASTNode root = element;
    while (root.getTreeParent() != null) root = root.getTreeParent();
    return root instanceof FileElement ? (FileElement)root : null;
  }

  /** The leaf just before the node in the tree, or null at the start. */
  public static @Nullable ASTNode prevLeaf(@NotNull ASTNode node) {
    ASTNode prev = node;
    while (prev != null && prev.getTreePrev() == null) prev = prev.getTreeParent();
    if (prev == null) return null;
    prev = prev.getTreePrev();
    while (prev.getLastChildNode() != null) prev = prev.getLastChildNode();
    return prev;
  }

  /** The node itself or the nearest previous sibling whose type is not among those skipped. */
  public static @Nullable ASTNode skipElementsBack(@Nullable ASTNode element, @NotNull TokenSet types) {
    while (element != null && types.contains(element.getElementType())) element = element.getTreePrev();
    return element;
  }

  /** The node itself or the nearest next sibling whose type is not among those skipped. */
  public static @Nullable ASTNode skipElements(@Nullable ASTNode element, @NotNull TokenSet types) {
    while (element != null && types.contains(element.getElementType())) element = element.getTreeNext();
    return element;
  }

  /** The node itself or the nearest next sibling of the given type. */
  public static @Nullable ASTNode findSibling(@Nullable ASTNode start, @NotNull com.intellij.psi.tree.IElementType type) {
    for (ASTNode node = start; node != null; node = node.getTreeNext()) {
      if (node.getElementType() == type) return node;
    }
    return null;
  }

  /** The node itself or the nearest next sibling whose type is one of the given types. */
  public static @Nullable ASTNode findSibling(@Nullable ASTNode start, @NotNull TokenSet types) {
    for (ASTNode node = start; node != null; node = node.getTreeNext()) {
      if (types.contains(node.getElementType())) return node;
    }
    return null;
  }

  /** Whether the node is whitespace or a comment. */
  public static boolean isWhitespaceOrComment(@NotNull ASTNode node) {
    com.intellij.psi.PsiElement psi = node.getPsi();
    return psi instanceof com.intellij.psi.PsiWhiteSpace || psi instanceof com.intellij.psi.PsiComment;
  }
}
