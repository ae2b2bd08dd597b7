/*
 * Exposes the value thrown by a throw statement and dispatches JavaScript visitors.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSThrowStatement;
import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;

/** The node of JSThrowStatement in the JavaScript tree. */
public class JSThrowStatementImpl extends JSElementImpl implements JSThrowStatement {
  public JSThrowStatementImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public JSExpression getExpression() {
    // The first direct expression child: new Error(m) in throw new Error(m);, or null when none is
    // parsed.
    return findChildByClass(JSExpression.class);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Other visitors fall back to the inherited handling.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSThrowStatement(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
