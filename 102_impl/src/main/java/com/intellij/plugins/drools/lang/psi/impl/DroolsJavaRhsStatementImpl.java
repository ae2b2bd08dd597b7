/*
 * PSI node for a Java statement on a rule's right-hand side. It adds no child accessors and only
 * routes visitors, sending DroolsVisitor instances to visitJavaRhsStatement and any other visitor
 * to the simple RHS statement base.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsJavaRhsStatement;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class DroolsJavaRhsStatementImpl extends DroolsSimpleRhsStatementImpl implements DroolsJavaRhsStatement {
  public DroolsJavaRhsStatementImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull DroolsVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(0);
    }
    visitor.visitJavaRhsStatement(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(1);
    }
    if (visitor instanceof DroolsVisitor) accept((DroolsVisitor)visitor);
    else super.accept(visitor);
  }

  /**
   * Shared by both accept overloads. The index is unused because each check concerns the same
   * visitor parameter, so it always throws IllegalArgumentException naming accept.
   */
  private static void $$$reportNull$$$0(int index) {
    String format = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "visitor",
                                  "com/intellij/plugins/drools/lang/psi/impl/DroolsJavaRhsStatementImpl", "accept");
    throw new IllegalArgumentException(format);
  }
}
