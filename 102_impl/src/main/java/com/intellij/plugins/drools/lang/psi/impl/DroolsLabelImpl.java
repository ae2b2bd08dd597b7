/*
 * PSI node for a label that wraps one required DroolsIdentifier child. The identifier is looked up
 * again from the children each time it is requested. The generic accept narrows DroolsVisitor
 * instances to visitLabel and passes other visitors to the composite base. Null visitors and a
 * null identifier both go to $$$reportNull$$$0, which throws.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsIdentifier;
import com.intellij.plugins.drools.lang.psi.DroolsLabel;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class DroolsLabelImpl extends DroolsPsiCompositeElementImpl implements DroolsLabel {
  public DroolsLabelImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull DroolsVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(0);
    }
    visitor.visitLabel(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(1);
    }
    // Checking the visitor type here lets the same node serve both Drools-specific and
    // platform-wide visitors.
    if (visitor instanceof DroolsVisitor) accept((DroolsVisitor)visitor);
    else super.accept(visitor);
  }

  @Override
  @NotNull
  public DroolsIdentifier getIdentifier() {
    // The getter promises a non-null identifier, which is why the not-null child lookup is used
    // rather than the nullable one.
    DroolsIdentifier identifier = (DroolsIdentifier)findNotNullChildByClass(DroolsIdentifier.class);
    if (identifier == null) {
      $$$reportNull$$$0(2);
    }
    return identifier;
  }

  private static void $$$reportNull$$$0(int index) {
    String message;
    switch (index) {
      case 2:
        message = "@NotNull method %s.%s must not return null";
        break;
      default:
        message = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        break;
    }
    int size;
    switch (index) {
      case 2:
        size = 2;
        break;
      default:
        size = 3;
        break;
    }
    Object[] args = new Object[size];
    switch (index) {
      case 2:
        args[0] = "com/intellij/plugins/drools/lang/psi/impl/DroolsLabelImpl";
        break;
      default:
        args[0] = "visitor";
        break;
    }
    switch (index) {
      case 2:
        args[1] = "getIdentifier";
        break;
      default:
        args[1] = "com/intellij/plugins/drools/lang/psi/impl/DroolsLabelImpl";
        break;
    }
    switch (index) {
      case 2:
        break;
      default:
        args[2] = "accept";
        break;
    }
    String format = String.format(message, args);
    switch (index) {
      case 2:
        throw new IllegalStateException(format);
      default:
        throw new IllegalArgumentException(format);
    }
  }
}
