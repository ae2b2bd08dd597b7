package com.intellij.lang.javascript.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.Nullable;

/** Two operands joined by an operator: {@code a + b}, {@code a === b}, ... */
public interface JSBinaryExpression extends JSExpression {
  /** The operator's token type, or null where the tree lacks it. */
  @Nullable IElementType getOperationSign();

  @Nullable JSExpression getLOperand();

  @Nullable JSExpression getROperand();

  /** The node of the operator: the first child node that is no operand, whitespace or comment. */
  default @Nullable ASTNode getOperationNode() {
    for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      PsiElement psi = child.getPsi();
      if (!(psi instanceof JSExpression) && !(psi instanceof PsiWhiteSpace) && !(psi instanceof PsiComment)) return child;
    }
    return null;
  }
}
