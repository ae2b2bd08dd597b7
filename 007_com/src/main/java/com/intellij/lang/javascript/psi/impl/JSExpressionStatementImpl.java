/*
 * Wraps an expression used as a statement, exposes that expression and dispatches JavaScript
 * visitors.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import org.jetbrains.annotations.NotNull;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.psi.PsiElementVisitor;

/** The node of JSExpressionStatement in the JavaScript tree. */
public class JSExpressionStatementImpl extends JSStatementImpl implements JSExpressionStatement {
  public JSExpressionStatementImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public JSExpression getExpression() {
    // The first direct expression child; for f(); it is the call f(), and it is null if the
    // statement holds no expression.
    return findChildByClass(JSExpression.class);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Other visitors fall back to the inherited handling.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSExpressionStatement(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
