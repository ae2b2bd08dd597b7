/*
 * PSI node for an insert statement on a rule's right-hand side, holding an optional DroolsParExpr
 * child. The generic accept hands DroolsVisitor instances to visitInsertRhsStatement and leaves
 * any other visitor to the simple RHS statement base.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsInsertRhsStatement;
import com.intellij.plugins.drools.lang.psi.DroolsParExpr;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DroolsInsertRhsStatementImpl extends DroolsSimpleRhsStatementImpl implements DroolsInsertRhsStatement {
  public DroolsInsertRhsStatementImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull DroolsVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(0);
    }
    visitor.visitInsertRhsStatement(this);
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
  public DroolsParExpr getParExpr() {
    // Returns null when the statement holds no DroolsParExpr child. The lookup runs again on every
    // call, so nothing is cached.
    return (DroolsParExpr)findChildByClass(DroolsParExpr.class);
  }

  /**
   * The index is not consulted because indexes 0 and 1 both come from a null visitor. One fixed
   * message and an IllegalArgumentException cover both cases.
   */
  private static void $$$reportNull$$$0(int index) {
    String format = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "visitor",
                                  "com/intellij/plugins/drools/lang/psi/impl/DroolsInsertRhsStatementImpl", "accept");
    throw new IllegalArgumentException(format);
  }
}
