/*
 * PSI node for a super-type reference whose one required child is a qualified name.
 * getQualifiedName uses the not-null child lookup, then reports a null result as
 * IllegalStateException through the shared helper. A null visitor passed to either accept overload
 * is reported as IllegalArgumentException. Drools visitors reach visitSuperType, and other
 * visitors take the base class path.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsQualifiedName;
import com.intellij.plugins.drools.lang.psi.DroolsSuperType;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class DroolsSuperTypeImpl extends DroolsPsiCompositeElementImpl implements DroolsSuperType {
  public DroolsSuperTypeImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull DroolsVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(0);
    }
    visitor.visitSuperType(this);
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
  @NotNull
  public DroolsQualifiedName getQualifiedName() {
    // Unlike the optional lookups in the sibling nodes, this one treats the qualified name as
    // mandatory. Callers get a non-null result or an exception.
    DroolsQualifiedName qualifiedName = findNotNullChildByClass(DroolsQualifiedName.class);
    if (qualifiedName == null) $$$reportNull$$$0(2);
    return qualifiedName;
  }

  private static void $$$reportNull$$$0(int argNum) {
    String msg = String.format("@NotNull method %s.%s must not return null", "com/intellij/plugins/drools/lang/psi/impl/DroolsSuperTypeImpl", "getQualifiedName");
    RuntimeException exception;
    switch (argNum) {
      case 2:
        exception = new IllegalStateException(msg);
        break;
      default:
        msg = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "visitor", "com/intellij/plugins/drools/lang/psi/impl/DroolsSuperTypeImpl", "accept");
        exception = new IllegalArgumentException(msg);
        break;
    }
    throw exception;
  }
}
