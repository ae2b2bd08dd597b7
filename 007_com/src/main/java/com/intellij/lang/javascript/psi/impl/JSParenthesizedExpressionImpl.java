/*
 * Exposes the expression wrapped in parentheses and dispatches JavaScript visitors.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import org.jetbrains.annotations.NotNull;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.psi.PsiElementVisitor;

/** The node of JSParenthesizedExpression in the JavaScript tree. */
public class JSParenthesizedExpressionImpl extends JSExpressionImpl implements JSParenthesizedExpression {
  public JSParenthesizedExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public JSExpression getInnerExpression() {
    // The parentheses are tokens, so the first direct expression child is the inner one: for (a +
    // b) it is a + b, and it is null when nothing is inside.
    return findChildByClass(JSExpression.class);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Other visitors fall back to the inherited handling.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSParenthesizedExpression(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
