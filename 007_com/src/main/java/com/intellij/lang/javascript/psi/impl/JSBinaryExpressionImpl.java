/*
 * PSI for a binary expression. It has static helpers that work on a bare ASTNode, so callers can
 * find the operator and the right operand without an instance. Operands are counted among the
 * direct JSExpression children. The operator is the first other child that is neither white space
 * nor a comment.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.psi.PsiElementVisitor;

/** The node of JSBinaryExpression in the JavaScript tree. */
public class JSBinaryExpressionImpl extends JSExpressionImpl implements JSBinaryExpression {
  public JSBinaryExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public IElementType getOperationSign() {
    ASTNode sign = getOperationSignNode(getNode());
    // Null when no operator node is found.
    return sign != null ? sign.getElementType() : null;
  }

  /** The operator is the first child node between the operands that is no expression, space or comment. */
  public static ASTNode getOperationSignNode(@NotNull ASTNode node) {
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      PsiElement psi = child.getPsi();
      if (!(psi instanceof JSExpression) && !(psi instanceof PsiWhiteSpace) && !(psi instanceof PsiComment)) {
        // For `a + b` the children are a, `+` and b. a is skipped because it is an expression, and
        // the `+` node is returned.
        return child;
      }
    }
    return null;
  }

  @Override
  public JSExpression getLOperand() {
    return nth(0);
  }

  @Override
  public JSExpression getROperand() {
    return nth(1);
  }

  /** The node of the right operand of the binary expression node: its second expression child. */
  public static ASTNode getROperandNode(@NotNull ASTNode node) {
    // `seen` counts the expression children met so far. The post-increment compares the old count,
    // so the first expression passes with 0 and the second matches with 1. For `a + b` that is b;
    // with fewer than two expressions the loop ends and returns null.
    int seen = 0;
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getPsi() instanceof JSExpression && seen++ == 1) return child;
    }
    return null;
  }

  private JSExpression nth(int index) {
    java.util.List<JSExpression> operands = PsiTreeUtil.getChildrenOfTypeAsList(this, JSExpression.class);
    // Index 1 picks the same child as getROperandNode, but through PsiTreeUtil; a missing operand
    // gives null rather than an exception.
    return index < operands.size() ? operands.get(index) : null;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JavaScript visitors get visitJSBinaryExpression; any other visitor goes to the superclass.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSBinaryExpression(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
