/*
 * PSI node for one type argument, which may or may not contain a DroolsType child. Drools visitors
 * are dispatched to visitTypeArgument and others to the base class. A null visitor in either
 * accept overload ends in IllegalArgumentException.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsType;
import com.intellij.plugins.drools.lang.psi.DroolsTypeArgument;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DroolsTypeArgumentImpl extends DroolsPsiCompositeElementImpl implements DroolsTypeArgument {
  public DroolsTypeArgumentImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull DroolsVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(0);
    }
    visitor.visitTypeArgument(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(1);
    }
    if (visitor instanceof DroolsVisitor) accept((DroolsVisitor)visitor);
    else super.accept(visitor);
  }

  @Override
  @Nullable
  public DroolsType getType() {
    // Returns the first direct DroolsType child, or null when the argument has none. A second type
    // child is never returned.
    return findChildByClass(DroolsType.class);
  }

  /**
   * argNum is ignored, so the message cannot tell which accept overload received null.
   */
  private static void $$$reportNull$$$0(int argNum) {
    IllegalArgumentException exception = new IllegalArgumentException(String
                                                                        .format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "visitor", "com/intellij/plugins/drools/lang/psi/impl/DroolsTypeArgumentImpl", "accept"));
    throw exception;
  }
}
