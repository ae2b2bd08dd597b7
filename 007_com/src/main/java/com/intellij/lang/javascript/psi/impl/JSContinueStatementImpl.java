/*
 * Gives a continue statement access to the statement it continues and routes JavaScript visitors
 * to the continue callback.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSContinueStatement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;

/** The node of JSContinueStatement in the JavaScript tree: continue, or continue label. */
public class JSContinueStatementImpl extends JSElementImpl implements JSContinueStatement {
  public JSContinueStatementImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public JSStatement getStatementToContinue() {
    // Reuses the static target lookup in JSBreakStatementImpl and passes JSLoopStatement as the
    // kind of statement to find.
    return JSBreakStatementImpl.findTarget(this, JSLoopStatement.class);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JavaScript visitors get visitJSContinueStatement; others fall back to the inherited
    // handling.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSContinueStatement(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
