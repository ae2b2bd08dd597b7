/*
 * Parameter element. Puppet visitors are routed to visitParameter, any other visitor gets the
 * inherited handling, and getExpressionList reports the expressions sitting directly beneath the
 * parameter.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetExpression;
import com.intellij.lang.puppet.psi.PsiPuppetParameter;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.lang.puppet.psi.mixins.PuppetParameterMixin;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PsiPuppetParameterImpl extends PuppetParameterMixin implements PsiPuppetParameter {
  public PsiPuppetParameterImpl(final ASTNode node) {
    super(node);
  }

  public void accept(@NotNull final PsiPuppetVisitor visitor) {
    visitor.visitParameter(this);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // Falling back to super keeps generic platform visitors working on parameters as on any other
    // element.
    if (visitor instanceof PsiPuppetVisitor) accept((PsiPuppetVisitor)visitor);
    else super.accept(visitor);
  }

  @NotNull
  @Override
  public List<PsiPuppetExpression> getExpressionList() {
    // A parameter with no expression children returns an empty list, and grandchildren are never
    // reached by this lookup.
    List<PsiPuppetExpression> list = PsiTreeUtil.getChildrenOfTypeAsList(this, PsiPuppetExpression.class);
    return list;
  }
}
