/*
 * PSI node for a super-suffix element with optional arguments and identifier children. Nothing is
 * stored in fields: each getter searches the current direct children when called. The accept
 * overloads send Drools visitors to visitSuperSuffix and others to the base class. A null visitor
 * triggers IllegalArgumentException.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsArguments;
import com.intellij.plugins.drools.lang.psi.DroolsIdentifier;
import com.intellij.plugins.drools.lang.psi.DroolsSuperSuffix;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DroolsSuperSuffixImpl extends DroolsPsiCompositeElementImpl implements DroolsSuperSuffix {
  public DroolsSuperSuffixImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull DroolsVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(0);
    }
    visitor.visitSuperSuffix(this);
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
  public DroolsArguments getArguments() {
    // The two lookups are independent, so either child may be null while the other is present.
    // Each returns only the first matching direct child.
    return findChildByClass(DroolsArguments.class);
  }

  @Override
  @Nullable
  public DroolsIdentifier getIdentifier() {
    return findChildByClass(DroolsIdentifier.class);
  }

  /**
   * argNum is not consulted, so both accept overloads produce the same message.
   */
  private static void $$$reportNull$$$0(int argNum) {
    IllegalArgumentException exception = new IllegalArgumentException(String
                                                                        .format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "visitor", "com/intellij/plugins/drools/lang/psi/impl/DroolsSuperSuffixImpl", "accept"));
    throw exception;
  }
}
