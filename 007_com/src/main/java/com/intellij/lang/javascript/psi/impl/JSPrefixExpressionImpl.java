/*
 * Splits a prefix expression into the operator token that leads it and its operand.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.psi.PsiElementVisitor;

/** The node of JSPrefixExpression in the JavaScript tree. */
public class JSPrefixExpressionImpl extends JSExpressionImpl implements JSPrefixExpression {
  public JSPrefixExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public IElementType getOperationSign() {
    // The operator is taken as the first child node, so for -x the sign is the minus token type; a
    // node with no children gives null.
    ASTNode first = getNode().getFirstChildNode();
    return first != null ? first.getElementType() : null;
  }

  @Override
  public JSExpression getExpression() {
    // The first direct expression child, which is x for -x.
    return findChildByClass(JSExpression.class);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Other visitors fall back to the inherited handling.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSPrefixExpression(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
