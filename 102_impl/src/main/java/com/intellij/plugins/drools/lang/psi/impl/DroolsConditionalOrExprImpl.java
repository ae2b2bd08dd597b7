/*
 * PSI node for a conditional-or expression that returns its operand expressions as a list of
 * direct children. A DroolsVisitor is routed to visitConditionalOrExpr; every other visitor goes
 * to the superclass accept.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsConditionalOrExpr;
import com.intellij.plugins.drools.lang.psi.DroolsExpression;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DroolsConditionalOrExprImpl extends DroolsExpressionImpl implements DroolsConditionalOrExpr {
  public DroolsConditionalOrExprImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull DroolsVisitor visitor) {
    visitor.visitConditionalOrExpr(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof DroolsVisitor) {
      accept((DroolsVisitor)visitor);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  @NotNull
  public List<DroolsExpression> getExpressionList() {
    // Only immediate DroolsExpression children are gathered, in the order they appear. Expressions
    // nested inside those operands are left out. When there are no operands the result is an empty
    // list rather than null.
    List<DroolsExpression> children = PsiTreeUtil.getChildrenOfTypeAsList(this, DroolsExpression.class);
    return children;
  }
}
