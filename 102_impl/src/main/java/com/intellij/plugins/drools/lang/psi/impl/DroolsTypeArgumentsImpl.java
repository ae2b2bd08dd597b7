/*
 * PSI node grouping type arguments, with one list entry per direct DroolsTypeArgument child. It
 * works together with DroolsTypeArgumentImpl: this node collects the arguments, and each argument
 * exposes its own optional type. Drools visitors are dispatched to visitTypeArguments, and other
 * visitors go to the base class.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsTypeArgument;
import com.intellij.plugins.drools.lang.psi.DroolsTypeArguments;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DroolsTypeArgumentsImpl extends DroolsPsiCompositeElementImpl implements DroolsTypeArguments {
  public DroolsTypeArgumentsImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull DroolsVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(0);
    }
    visitor.visitTypeArguments(this);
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
  public List<DroolsTypeArgument> getTypeArgumentList() {
    // Collects the direct children on every call, in source order. Type arguments nested inside
    // those children are not included, and a group with no arguments gives an empty list.
    List<DroolsTypeArgument> list = PsiTreeUtil.getChildrenOfTypeAsList(this, DroolsTypeArgument.class);
    if (list == null) $$$reportNull$$$0(2);
    return list;
  }

  /**
   * argNum 2 marks a null list and yields IllegalStateException with the getTypeArgumentList
   * message. Every other value falls to the default branch, which swaps in the 'visitor' parameter
   * message and throws IllegalArgumentException.
   */
  private static void $$$reportNull$$$0(int argNum) {
    String msg = String.format("@NotNull method %s.%s must not return null", "com/intellij/plugins/drools/lang/psi/impl/DroolsTypeArgumentsImpl", "getTypeArgumentList");
    RuntimeException exception;
    switch (argNum) {
      case 2:
        exception = new IllegalStateException(msg);
        break;
      default:
        msg = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "visitor", "com/intellij/plugins/drools/lang/psi/impl/DroolsTypeArgumentsImpl", "accept");
        exception = new IllegalArgumentException(msg);
        break;
    }
    throw exception;
  }
}
