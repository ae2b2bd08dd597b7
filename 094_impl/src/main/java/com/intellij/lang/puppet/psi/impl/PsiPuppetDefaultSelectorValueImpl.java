/*
 * Marks the default alternative of a selector as a selector value subtype. It adds no accessors of
 * its own and only redirects Puppet visitors to a default-specific callback.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetDefaultSelectorValue;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PsiPuppetDefaultSelectorValueImpl extends PsiPuppetSelectorValueImpl implements PsiPuppetDefaultSelectorValue {
  public PsiPuppetDefaultSelectorValueImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiPuppetVisitor visitor) {
    visitor.visitDefaultSelectorValue(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Other visitors are handed to the selector value superclass.
    if (visitor instanceof PsiPuppetVisitor) {
      accept((PsiPuppetVisitor)visitor);
    }
    else {
      super.accept(visitor);
    }
  }
}
