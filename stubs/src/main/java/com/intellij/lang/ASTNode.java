// Stand-in for the host: a node of the syntax tree.
package com.intellij.lang;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ASTNode {
  @NotNull IElementType getElementType();

  default @NotNull String getText() {
    return "";
  }

  default @Nullable PsiElement getPsi() {
    return null;
  }

  default <T extends PsiElement> T getPsi(@NotNull Class<T> clazz) {
    return clazz.cast(getPsi());
  }

  default ASTNode getTreeParent() {
    return null;
  }

  default ASTNode getFirstChildNode() {
    return null;
  }

  default @Nullable ASTNode getTreeNext() {
    return null;
  }

  default @Nullable ASTNode getTreePrev() {
    return null;
  }

  default int getStartOffset() {
    return 0;
  }

  /** The offset from the parent's start (0 without a parent). */
  default int getStartOffsetInParent() {
    ASTNode parent = getTreeParent();
    return parent == null ? 0 : getStartOffset() - parent.getStartOffset();
  }

  default int getTextLength() {
    return getText().length();
  }

  default @NotNull com.intellij.openapi.util.TextRange getTextRange() {
    return com.intellij.openapi.util.TextRange.from(getStartOffset(), getTextLength());
  }

  default @Nullable ASTNode getLastChildNode() {
    return null;
  }

  default void removeRange(@NotNull ASTNode firstNodeToRemove, @Nullable ASTNode firstNodeToKeep) {
  }

  /** Adds a node before the anchor, or last without one (only the stand-in's tree elements take edits: here nothing changes). */
  default void addChild(@NotNull ASTNode child, @Nullable ASTNode anchorBefore) {
  }

  default void removeChild(@NotNull ASTNode child) {
  }

  /** Adds a node as last child (only the stand-in's tree elements take edits: here nothing changes). */
  default void addChild(@NotNull ASTNode child) {
  }

  default void replaceChild(@NotNull ASTNode oldChild, @NotNull ASTNode newChild) {
  }

  default @NotNull CharSequence getChars() {
    return getText();
  }

  default @Nullable ASTNode findChildByType(@NotNull com.intellij.psi.tree.IElementType type) {
    for (ASTNode child = getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getElementType() == type) return child;
    }
    return null;
  }

  /** The first child from the anchor on (from the first child for a null anchor) of the type, or null. */
  default @Nullable ASTNode findChildByType(@NotNull com.intellij.psi.tree.IElementType type, @Nullable ASTNode anchor) {
    for (ASTNode child = anchor != null ? anchor : getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getElementType() == type) return child;
    }
    return null;
  }

  default @Nullable ASTNode findChildByType(@NotNull com.intellij.psi.tree.TokenSet types) {
    for (ASTNode child = getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (types.contains(child.getElementType())) return child;
    }
    return null;
  }

  /** The first child after the anchor (from the first child for a null anchor) whose type is in the set, or null. */
  default @Nullable ASTNode findChildByType(@NotNull com.intellij.psi.tree.TokenSet types, @Nullable ASTNode anchor) {
    for (ASTNode child = anchor != null ? anchor : getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (types.contains(child.getElementType())) return child;
    }
    return null;
  }

  /** The direct children whose type is in the filter (all children for a null filter), in order. */
  default ASTNode @NotNull [] getChildren(@Nullable com.intellij.psi.tree.TokenSet filter) {
    java.util.List<ASTNode> result = new java.util.ArrayList<>();
    for (ASTNode child = getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (filter == null || filter.contains(child.getElementType())) result.add(child);
    }
    return result.toArray(new ASTNode[0]);
  }
}
