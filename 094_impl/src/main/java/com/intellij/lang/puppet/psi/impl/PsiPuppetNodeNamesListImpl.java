/*
 * Represents a list of node names whose entries are read back as expression children. Puppet
 * visitors are sent to the node-names callback, and other visitors take the generic path.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetExpression;
import com.intellij.lang.puppet.psi.PsiPuppetNodeNamesList;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PsiPuppetNodeNamesListImpl extends PuppetCompositePsiElementBase implements PsiPuppetNodeNamesList {
  public PsiPuppetNodeNamesListImpl(final ASTNode node) {
    super(node);
  }

  public void accept(@NotNull final PsiPuppetVisitor visitor) {
    visitor.visitNodeNamesList(this);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // Only Puppet visitors have visitNodeNamesList, so other visitors go to the base
    // implementation rather than through a failing cast.
    if (visitor instanceof PsiPuppetVisitor) accept((PsiPuppetVisitor)visitor);
    else super.accept(visitor);
  }

  @NotNull
  @Override
  public List<PsiPuppetExpression> getExpressionList() {
    // Only direct children are scanned, in tree order, so expressions nested deeper are not
    // included. A list with no names yields an empty list, never null.
    List<PsiPuppetExpression> list = PsiTreeUtil.getChildrenOfTypeAsList(this, PsiPuppetExpression.class);
    return list;
  }
}
