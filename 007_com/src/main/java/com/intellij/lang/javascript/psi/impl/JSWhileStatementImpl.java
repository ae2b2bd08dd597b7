/*
 * Reads the condition and body of a while loop from the node's direct children and dispatches
 * JavaScript visitors.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSWhileStatement;
import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;

/** The node of JSWhileStatement in the JavaScript tree: while (condition) body. */
public class JSWhileStatementImpl extends JSElementImpl implements JSWhileStatement {
  public JSWhileStatementImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public JSExpression getCondition() {
    // Only direct children are searched, so expressions inside the body statement are never picked
    // in place of the condition.
    return findChildByClass(JSExpression.class);
  }

  @Override
  public JSStatement getBody() {
    // The first direct statement child, which is the body.
    return findChildByClass(JSStatement.class);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSWhileStatement(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
