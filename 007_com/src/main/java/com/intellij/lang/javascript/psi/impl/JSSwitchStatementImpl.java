/*
 * Reads the discriminant and the clauses of a switch statement from the node's direct children.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.psi.PsiElementVisitor;

/** The node of JSSwitchStatement in the JavaScript tree. */
public class JSSwitchStatementImpl extends JSElementImpl implements JSSwitchStatement {
  public JSSwitchStatementImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public JSExpression getSwitchExpression() {
    // The clauses are case clause nodes, not expressions, so the first direct expression child is
    // the value in switch (x); the result is null when that value is missing.
    return findChildByClass(JSExpression.class);
  }

  @Override
  public JSCaseClause[] getCaseClauses() {
    // Every clause, the default clause included, in source order; an empty switch gives an empty
    // array.
    return PsiTreeUtil.getChildrenOfTypeAsList(this, JSCaseClause.class).toArray(new JSCaseClause[0]);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSSwitchStatement(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
