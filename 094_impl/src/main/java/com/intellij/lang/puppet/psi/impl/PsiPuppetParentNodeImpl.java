/*
 * Parent-node element that exposes a single expression. Puppet visitors go to visitParentNode, and
 * getExpression returns the first expression found among its direct children.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetExpression;
import com.intellij.lang.puppet.psi.PsiPuppetParentNode;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiPuppetParentNodeImpl extends PuppetCompositePsiElementBase implements PsiPuppetParentNode {
  public PsiPuppetParentNodeImpl(final ASTNode node) {
    super(node);
  }

  public void accept(@NotNull final PsiPuppetVisitor visitor) {
    visitor.visitParentNode(this);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof PsiPuppetVisitor) accept((PsiPuppetVisitor)visitor);
    else super.accept(visitor);
  }

  @Nullable
  @Override
  public PsiPuppetExpression getExpression() {
    // Returns null when no direct child is an expression, so callers must check the result. If
    // several children are expressions, only the first in tree order is returned.
    return PsiTreeUtil.getChildOfType(this, PsiPuppetExpression.class);
  }
}
