/*
 * Gives a labeled statement access to the statement it labels and dispatches JavaScript visitors.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSLabeledStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;

/** The node of JSLabeledStatement in the JavaScript tree: label: statement. */
public class JSLabeledStatementImpl extends JSElementImpl implements JSLabeledStatement {
  public JSLabeledStatementImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public JSStatement getStatement() {
    // The label and colon are tokens, not statements, so in outer: for (...) {} the first direct
    // statement child is the for loop.
    return findChildByClass(JSStatement.class);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Other visitors fall back to the inherited handling.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSLabeledStatement(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
