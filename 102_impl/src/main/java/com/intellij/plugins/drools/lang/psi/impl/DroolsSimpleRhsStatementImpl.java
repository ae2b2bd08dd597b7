/*
 * Tree element for a simple right-hand-side statement. A Drools visitor receives
 * visitSimpleRhsStatement, and any other visitor gets the platform's default accept.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsSimpleRhsStatement;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class DroolsSimpleRhsStatementImpl extends DroolsPsiCompositeElementImpl implements DroolsSimpleRhsStatement {
  public DroolsSimpleRhsStatementImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull DroolsVisitor visitor) {
    visitor.visitSimpleRhsStatement(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Without the check, a generic visitor would be cast and fail. With it, only Drools visitors
    // see the typed callback.
    if (visitor instanceof DroolsVisitor) accept((DroolsVisitor)visitor);
    else super.accept(visitor);
  }
}
