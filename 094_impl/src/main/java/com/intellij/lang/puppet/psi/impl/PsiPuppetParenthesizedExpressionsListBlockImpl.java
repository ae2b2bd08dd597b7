/*
 * Parenthesized list of expressions that reuses the block base class. It overrides both accept
 * methods so a Puppet visitor sees it as this particular kind of block rather than as a plain
 * block.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetExpression;
import com.intellij.lang.puppet.psi.PsiPuppetParenthesizedExpressionsListBlock;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PsiPuppetParenthesizedExpressionsListBlockImpl extends PsiPuppetBlockImpl implements PsiPuppetParenthesizedExpressionsListBlock {
  public PsiPuppetParenthesizedExpressionsListBlockImpl(final ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull final PsiPuppetVisitor visitor) {
    // Overrides the parent's Puppet dispatch, so visitors reach
    // visitParenthesizedExpressionsListBlock instead of whatever callback the block base class
    // calls.
    visitor.visitParenthesizedExpressionsListBlock(this);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof PsiPuppetVisitor) accept((PsiPuppetVisitor)visitor);
    else super.accept(visitor);
  }

  @NotNull
  @Override
  public List<PsiPuppetExpression> getExpressionList() {
    // Gathers the direct expression children in order, so a block holding no expressions produces
    // an empty list.
    List<PsiPuppetExpression> list = PsiTreeUtil.getChildrenOfTypeAsList(this, PsiPuppetExpression.class);
    return list;
  }
}
