/*
 * Models a data type parameter block as a block subtype whose direct expression children are the
 * parameters. Puppet visitors are dispatched to a dedicated callback.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetDataTypeParametersBlock;
import com.intellij.lang.puppet.psi.PsiPuppetExpression;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PsiPuppetDataTypeParametersBlockImpl extends PsiPuppetBlockImpl implements PsiPuppetDataTypeParametersBlock {
  public PsiPuppetDataTypeParametersBlockImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiPuppetVisitor visitor) {
    visitor.visitDataTypeParametersBlock(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Non-Puppet visitors use the block superclass's handling.
    if (visitor instanceof PsiPuppetVisitor) {
      accept((PsiPuppetVisitor)visitor);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  @NotNull
  public List<PsiPuppetExpression> getExpressionList() {
    // Only direct expression children count, so expressions nested inside them are not listed; an
    // empty list means the block has no parameters.
    List<PsiPuppetExpression> result = PsiTreeUtil.getChildrenOfTypeAsList(this, PsiPuppetExpression.class);
    return result;
  }
}
