/*
 * Expression node for a string literal. It takes its expression behaviour from
 * DroolsExpressionImpl and adds only visitor dispatch, so a Drools visitor lands in
 * visitStringLiteral instead of going through the parent's accept(DroolsVisitor).
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsStringLiteral;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class DroolsStringLiteralImpl extends DroolsExpressionImpl implements DroolsStringLiteral {
  public DroolsStringLiteralImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull DroolsVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(0);
    }
    visitor.visitStringLiteral(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(1);
    }
    // Because accept(DroolsVisitor) is overridden in this class, this call reaches
    // visitStringLiteral even though the parent class also defines that overload.
    if (visitor instanceof DroolsVisitor) accept((DroolsVisitor)visitor);
    else super.accept(visitor);
  }

  /**
   * argNum is unused, and the message always names parameter 'visitor' of accept.
   */
  private static void $$$reportNull$$$0(int argNum) {
    IllegalArgumentException exception = new IllegalArgumentException(String
                                                                        .format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "visitor", "com/intellij/plugins/drools/lang/psi/impl/DroolsStringLiteralImpl", "accept"));
    throw exception;
  }
}
