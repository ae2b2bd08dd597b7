/*
 * PSI node for a string-id element that may hold one identifier child. The accept overloads route
 * Drools visitors to visitStringId and other PSI visitors to the base class. A null visitor in
 * either overload ends in the shared helper, which throws IllegalArgumentException.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsIdentifier;
import com.intellij.plugins.drools.lang.psi.DroolsStringId;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DroolsStringIdImpl extends DroolsPsiCompositeElementImpl implements DroolsStringId {
  public DroolsStringIdImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull DroolsVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(0);
    }
    visitor.visitStringId(this);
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
  public DroolsIdentifier getIdentifier() {
    // Returns the first direct DroolsIdentifier child, or null when there is none, so callers must
    // handle a missing identifier.
    return findChildByClass(DroolsIdentifier.class);
  }

  /**
   * argNum is not read, so both accept overloads get the same message about parameter 'visitor'.
   */
  private static void $$$reportNull$$$0(int argNum) {
    IllegalArgumentException exception = new IllegalArgumentException(String
                                                                        .format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "visitor", "com/intellij/plugins/drools/lang/psi/impl/DroolsStringIdImpl", "accept"));
    throw exception;
  }
}
