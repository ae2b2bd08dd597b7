/*
 * PSI node for a boolean literal in Drools source. It has no child accessors; its only behaviour
 * is visitor dispatch, which sends Drools visitors to their boolean-literal callback.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsBooleanLiteral;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class DroolsBooleanLiteralImpl extends DroolsExpressionImpl implements DroolsBooleanLiteral {
  public DroolsBooleanLiteralImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull DroolsVisitor visitor) {
    visitor.visitBooleanLiteral(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Only a DroolsVisitor has the typed callback; any other visitor is handed to the superclass
    // accept.
    if (visitor instanceof DroolsVisitor) {
      accept((DroolsVisitor)visitor);
    }
    else {
      super.accept(visitor);
    }
  }
}
