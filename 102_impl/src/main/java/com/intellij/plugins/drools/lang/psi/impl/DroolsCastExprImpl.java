/*
 * PSI node for a cast expression, exposing the operand expression and the target type, each looked
 * up among its direct children. Visitors are routed like the other Drools nodes: a DroolsVisitor
 * gets visitCastExpr and every other visitor goes to the superclass accept.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsCastExpr;
import com.intellij.plugins.drools.lang.psi.DroolsExpression;
import com.intellij.plugins.drools.lang.psi.DroolsPrimitiveType;
import com.intellij.plugins.drools.lang.psi.DroolsType;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DroolsCastExprImpl extends DroolsExpressionImpl implements DroolsCastExpr {
  public DroolsCastExprImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull DroolsVisitor visitor) {
    visitor.visitCastExpr(this);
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
  public DroolsExpression getExpression() {
    // Returns the first direct DroolsExpression child. The not-null lookup is used so the @NotNull
    // contract holds, instead of letting null through.
    DroolsExpression droolsExpression = findNotNullChildByClass(DroolsExpression.class);
    return droolsExpression;
  }

  @Override
  @Nullable
  public DroolsPrimitiveType getPrimitiveType() {
    // Null when no direct primitive-type child exists, so callers must check it, and likewise
    // getType below.
    return findChildByClass(DroolsPrimitiveType.class);
  }

  @Override
  @Nullable
  public DroolsType getType() {
    return findChildByClass(DroolsType.class);
  }
}
