package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDestructuringUtil {
  @Nullable
  public static PsiElement getParentSkippingDestructuring(@NotNull JSVariable var) {
    PsiElement parent = var.getParent();
    // Climbs past any depth of nested destructuring, returning the first ancestor that is neither
    // a container nor a property.
    while (parent instanceof JSDestructuringContainer || parent instanceof JSDestructuringProperty) {
      parent = parent.getParent();
    }
    return parent;
  }

  @Nullable
  public static ASTNode getParentSkippingDestructuring(@NotNull ASTNode varNode) {
    ASTNode parent = varNode.getTreeParent();
    // The tree parent is read before any null check, so varNode must have one. Null is returned
    // only when every ancestor is a destructuring node.
    do {
      final IElementType parentElementType = parent.getElementType();
      if (!JSElementTypes.DESTRUCTURING_CONTAINERS.contains(parentElementType) &&
          parentElementType != JSStubElementTypes.DESTRUCTURING_PROPERTY) {
        return parent;
      }
      parent = parent.getTreeParent();
    } while (parent != null);

    return null;
  }
}
