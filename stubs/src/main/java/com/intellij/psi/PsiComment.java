// Stand-in for the host: a comment in a PSI tree.
package com.intellij.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;

public interface PsiComment extends PsiElement {
  /** The comment's token type: the element type of its node. */
  default IElementType getTokenType() {
    ASTNode node = getNode();
    return node != null ? node.getElementType() : null;
  }
}
