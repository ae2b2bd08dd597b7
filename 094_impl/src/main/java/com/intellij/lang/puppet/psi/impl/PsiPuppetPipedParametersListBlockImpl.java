/*
 * Pipe-delimited parameter list, also built on the block base class. Puppet visitors reach
 * visitPipedParametersListBlock, other visitors fall back to the inherited accept, and the
 * parameters are read from its direct children.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetParameter;
import com.intellij.lang.puppet.psi.PsiPuppetPipedParametersListBlock;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PsiPuppetPipedParametersListBlockImpl extends PsiPuppetBlockImpl implements PsiPuppetPipedParametersListBlock {
  public PsiPuppetPipedParametersListBlockImpl(final ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull final PsiPuppetVisitor visitor) {
    // Overriding here keeps the piped list distinct from the parenthesized parameter list in
    // visitor callbacks, although both expose the same getParameterList shape.
    visitor.visitPipedParametersListBlock(this);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof PsiPuppetVisitor) accept((PsiPuppetVisitor)visitor);
    else super.accept(visitor);
  }

  @NotNull
  @Override
  public List<PsiPuppetParameter> getParameterList() {
    List<PsiPuppetParameter> list = PsiTreeUtil.getChildrenOfTypeAsList(this, PsiPuppetParameter.class);
    // Parameters are returned in tree order from direct children only, so an empty pipe list gives
    // an empty list rather than null.
    return list;
  }
}
