/*
 * PSI node for a traitable element with no child accessors. It only supplies visitor dispatch,
 * routing Drools visitors to visitTraitable and any other PSI visitor to the base class.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsTraitable;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class DroolsTraitableImpl extends DroolsPsiCompositeElementImpl implements DroolsTraitable {
  public DroolsTraitableImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull DroolsVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(0);
    }
    visitor.visitTraitable(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(1);
    }
    // Checking the runtime type here lets one generic entry point serve both Drools-aware visitors
    // and platform visitors.
    if (visitor instanceof DroolsVisitor) accept((DroolsVisitor)visitor);
    else super.accept(visitor);
  }

  /**
   * argNum is not read, so both overloads raise the same IllegalArgumentException naming parameter
   * 'visitor'.
   */
  private static void $$$reportNull$$$0(int argNum) {
    IllegalArgumentException exception = new IllegalArgumentException(String
                                                                        .format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "visitor", "com/intellij/plugins/drools/lang/psi/impl/DroolsTraitableImpl", "accept"));
    throw exception;
  }
}
