/*
 * PSI node for an insert-logical statement on a rule's right-hand side. It extends the simple RHS
 * statement base with its own visitor callback and an optional expression child. A generic visitor
 * that is a DroolsVisitor is redirected to visitInsertLogicalRhsStatement; any other visitor gets
 * the base behaviour.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsExpression;
import com.intellij.plugins.drools.lang.psi.DroolsInsertLogicalRhsStatement;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DroolsInsertLogicalRhsStatementImpl extends DroolsSimpleRhsStatementImpl implements DroolsInsertLogicalRhsStatement {
  public DroolsInsertLogicalRhsStatementImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull DroolsVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(0);
    }
    visitor.visitInsertLogicalRhsStatement(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(1);
    }
    if (visitor instanceof DroolsVisitor) accept((DroolsVisitor)visitor);
    else super.accept(visitor);
  }

  @Override
  @Nullable
  public DroolsExpression getExpression() {
    // Yields null when the node has no expression child, so callers must check the result before
    // using it.
    return (DroolsExpression)findChildByClass(DroolsExpression.class);
  }

  /**
   * Both callers report a null visitor, so the index is never read. The message always names the
   * visitor parameter of accept and ends in an IllegalArgumentException.
   */
  private static void $$$reportNull$$$0(int index) {
    String format = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "visitor",
                                  "com/intellij/plugins/drools/lang/psi/impl/DroolsInsertLogicalRhsStatementImpl", "accept");
    throw new IllegalArgumentException(format);
  }
}
