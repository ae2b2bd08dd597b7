/*
 * PSI node for a regular-expression construct. It has no child accessors and only routes visitors.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PuppetRegExp;
import com.intellij.lang.puppet.psi.PuppetVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PuppetRegExpImpl extends PuppetPsiCompositeElementImpl implements PuppetRegExp {
  public PuppetRegExpImpl(ASTNode node) {
    super(node);
  }

  /**
   * Double dispatch: a PuppetVisitor gets visitRegExp, and any other visitor falls back to the
   * superclass's generic element visit.
   */
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PuppetVisitor) ((PuppetVisitor)visitor).visitRegExp(this);
    else super.accept(visitor);
  }

}
