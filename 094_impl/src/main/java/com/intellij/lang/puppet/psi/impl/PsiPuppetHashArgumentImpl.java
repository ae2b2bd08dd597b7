/*
 * Represents a hash argument node that wraps one expression, and sends Puppet visitors to
 * visitHashArgument.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetExpression;
import com.intellij.lang.puppet.psi.PsiPuppetHashArgument;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiPuppetHashArgumentImpl extends PuppetCompositePsiElementBase implements PsiPuppetHashArgument {
  public PsiPuppetHashArgumentImpl(final ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PsiPuppetVisitor visitor) {
    visitor.visitHashArgument(this);
  }

  /**
   * Double dispatch: a Puppet visitor is cast and handed to the typed overload, and any other
   * visitor goes to the superclass.
   */
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PsiPuppetVisitor) {
      accept((PsiPuppetVisitor) visitor);
    }
    else {
      super.accept(visitor);
    }
  }

  @Nullable
  public PsiPuppetExpression getExpression() {
    // The first direct PsiPuppetExpression child, or null if the argument holds none. Deeper
    // descendants are not searched.
    return PsiTreeUtil.getChildOfType(this, PsiPuppetExpression.class);
  }
}
