/*
 * Generic expression node over a parsed AST node that sends Puppet visitors to visitExpression.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetExpression;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PsiPuppetExpressionImpl extends PuppetCompositePsiElementBase implements PsiPuppetExpression {
  public PsiPuppetExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }

  /**
   * Goes to visitExpression, the same method that the specific expression kinds reach through
   * their own visit methods.
   */
  public void accept(@NotNull PsiPuppetVisitor visitor) {
    visitor.visitExpression(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // The instanceof check guards the cast; any non-Puppet visitor takes the superclass path.
    if (visitor instanceof PsiPuppetVisitor) accept((PsiPuppetVisitor)visitor);
    else super.accept(visitor);
  }
}
