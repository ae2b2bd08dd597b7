/*
 * PSI node for a conditional-and expression that lists its operand expressions from its direct
 * children. A DroolsVisitor reaches visitConditionalAndExpr, while any other visitor goes to the
 * superclass accept.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsConditionalAndExpr;
import com.intellij.plugins.drools.lang.psi.DroolsExpression;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DroolsConditionalAndExprImpl extends DroolsExpressionImpl implements DroolsConditionalAndExpr {
  public DroolsConditionalAndExprImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull DroolsVisitor visitor) {
    visitor.visitConditionalAndExpr(this);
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
    // Only direct DroolsExpression children are collected, in source order, so operands nested
    // inside a child expression are not flattened into this list. With no such children the list
    // is empty, never null.
    List<DroolsExpression> children = PsiTreeUtil.getChildrenOfTypeAsList(this, DroolsExpression.class);
    return children;
  }
}
