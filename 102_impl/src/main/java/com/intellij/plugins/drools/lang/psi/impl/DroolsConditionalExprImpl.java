/*
 * PSI node for a conditional expression whose operands are gathered from its direct
 * DroolsExpression children. A DroolsVisitor reaches visitConditionalExpr and other visitors the
 * superclass accept.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsConditionalExpr;
import com.intellij.plugins.drools.lang.psi.DroolsExpression;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DroolsConditionalExprImpl extends DroolsExpressionImpl implements DroolsConditionalExpr {
  public DroolsConditionalExprImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull DroolsVisitor visitor) {
    visitor.visitConditionalExpr(this);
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
    // Operands come back in source order, so position in the list follows position in the text.
    // Only direct children count, and the result is an empty list, not null, when none are
    // present.
    List<DroolsExpression> children = PsiTreeUtil.getChildrenOfTypeAsList(this, DroolsExpression.class);
    return children;
  }
}
