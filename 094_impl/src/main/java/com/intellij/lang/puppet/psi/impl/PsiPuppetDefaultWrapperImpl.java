/*
 * Specializes the any-name wrapper node as a default wrapper. It inherits all of the wrapper's
 * accessors and changes only visitor dispatch, so Puppet visitors reach visitDefaultWrapper.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetDefaultWrapper;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PsiPuppetDefaultWrapperImpl extends PsiPuppetAnyNameWrapperImpl implements PsiPuppetDefaultWrapper {
  public PsiPuppetDefaultWrapperImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiPuppetVisitor visitor) {
    visitor.visitDefaultWrapper(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Other visitors keep the inherited any-name wrapper handling.
    if (visitor instanceof PsiPuppetVisitor) {
      accept((PsiPuppetVisitor)visitor);
    }
    else {
      super.accept(visitor);
    }
  }
}
