/*
 * PSI node for a type reference made of identifier children and type-arguments groups, both read
 * as ordered lists of direct children. It pairs with DroolsTypeArgumentsImpl, whose arguments in
 * turn wrap DroolsType nodes, so generic types nest through these classes. Null visitors and null
 * list results are reported by one helper whose argNum selects the message.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsIdentifier;
import com.intellij.plugins.drools.lang.psi.DroolsType;
import com.intellij.plugins.drools.lang.psi.DroolsTypeArguments;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DroolsTypeImpl extends DroolsPsiCompositeElementImpl implements DroolsType {
  public DroolsTypeImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull DroolsVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(0);
    }
    visitor.visitType(this);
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
  public List<DroolsIdentifier> getIdentifierList() {
    // Identifiers come back in source order. This list does not record which type-arguments group
    // follows which identifier, so relating the two needs the tree's own child order.
    List<DroolsIdentifier> list = PsiTreeUtil.getChildrenOfTypeAsList(this, DroolsIdentifier.class);
    if (list == null) $$$reportNull$$$0(2);
    return list;
  }

  @Override
  @NotNull
  public List<DroolsTypeArguments> getTypeArgumentsList() {
    // A type without generic arguments yields an empty list.
    List<DroolsTypeArguments> list = PsiTreeUtil.getChildrenOfTypeAsList(this, DroolsTypeArguments.class);
    if (list == null) $$$reportNull$$$0(3);
    return list;
  }

  /**
   * argNum 2 and 3 stand for getIdentifierList and getTypeArgumentsList, and 0 and 1 stand for the
   * accept overloads.
   */
  private static void $$$reportNull$$$0(int argNum) {
    String msg;
    switch (argNum) {
      case 2:
      case 3:
        msg = "@NotNull method %s.%s must not return null";
        break;
      default:
        msg = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        break;
    }
    // The return-value message takes two format arguments and the parameter message takes three.
    // For example, argNum 3 gives 'com/intellij/.../DroolsTypeImpl.getTypeArgumentsList must not
    // return null'.
    Object[] args;
    switch (argNum) {
      case 2:
      case 3:
        args = new Object[]{"com/intellij/plugins/drools/lang/psi/impl/DroolsTypeImpl", null};
        break;
      default:
        args = new Object[]{"visitor", "com/intellij/plugins/drools/lang/psi/impl/DroolsTypeImpl", null};
        break;
    }
    switch (argNum) {
      case 2:
        args[1] = "getIdentifierList";
        break;
      case 3:
        args[1] = "getTypeArgumentsList";
        break;
      default:
        args[1] = "com/intellij/plugins/drools/lang/psi/impl/DroolsTypeImpl";
        break;
    }
    // Only parameter messages have a method slot at index 2, which is set to accept.
    switch (argNum) {
      case 2:
      case 3:
        break;
      default:
        args[2] = "accept";
        break;
    }
    String msg1 = String.format(msg, args);
    RuntimeException exception;
    // Null getter results raise IllegalStateException, and null visitor arguments raise
    // IllegalArgumentException.
    switch (argNum) {
      case 2:
      case 3:
        exception = new IllegalStateException(msg1);
        break;
      default:
        exception = new IllegalArgumentException(msg1);
        break;
    }
    throw exception;
  }
}
