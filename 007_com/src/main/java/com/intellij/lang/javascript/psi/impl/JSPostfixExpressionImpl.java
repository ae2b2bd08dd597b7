/*
 * Splits a postfix expression into its operand and the operator token that follows it.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.psi.PsiElementVisitor;

/** The node of JSPostfixExpression in the JavaScript tree. */
public class JSPostfixExpressionImpl extends JSExpressionImpl implements JSPostfixExpression {
  public JSPostfixExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public IElementType getOperationSign() {
    // The operator is taken as the last child node, so for i++ the sign is the ++ token type; a
    // node with no children gives null.
    ASTNode last = getNode().getLastChildNode();
    return last != null ? last.getElementType() : null;
  }

  @Override
  public JSExpression getExpression() {
    // The first direct expression child, which is i for i++.
    return findChildByClass(JSExpression.class);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Other visitors fall back to the inherited handling.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSPostfixExpression(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
