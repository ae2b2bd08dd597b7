/*
 * PSI node for an inner creator made of an identifier and a DroolsClassCreatorRest. Neither part
 * is stored; each is fetched from the node's children on demand. It joins the Drools visitor
 * scheme through two accept overloads, and the generic one narrows to visitInnerCreator when the
 * visitor is a DroolsVisitor. Every parameter and return check funnels into $$$reportNull$$$0,
 * which turns an index into the matching error and throws.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsClassCreatorRest;
import com.intellij.plugins.drools.lang.psi.DroolsIdentifier;
import com.intellij.plugins.drools.lang.psi.DroolsInnerCreator;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class DroolsInnerCreatorImpl extends DroolsPsiCompositeElementImpl implements DroolsInnerCreator {
  public DroolsInnerCreatorImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull DroolsVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(0);
    }
    visitor.visitInnerCreator(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(1);
    }
    // Only a DroolsVisitor can receive visitInnerCreator. Other visitors go to the superclass's
    // default handling.
    if (visitor instanceof DroolsVisitor) accept((DroolsVisitor)visitor);
    else super.accept(visitor);
  }

  @Override
  @NotNull
  public DroolsClassCreatorRest getClassCreatorRest() {
    // The children are searched again on each call, so the result follows edits to the tree. The
    // not-null lookup matches this getter's promise of a non-null result.
    DroolsClassCreatorRest rest = (DroolsClassCreatorRest)findNotNullChildByClass(DroolsClassCreatorRest.class);
    if (rest == null) {
      $$$reportNull$$$0(2);
    }
    return rest;
  }

  @Override
  @NotNull
  public DroolsIdentifier getIdentifier() {
    DroolsIdentifier identifier = (DroolsIdentifier)findNotNullChildByClass(DroolsIdentifier.class);
    if (identifier == null) {
      $$$reportNull$$$0(3);
    }
    return identifier;
  }

  private static void $$$reportNull$$$0(int index) {
    String message;
    switch (index) {
      case 2:
      case 3:
        message = "@NotNull method %s.%s must not return null";
        break;
      default:
        message = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        break;
    }
    int size;
    switch (index) {
      case 2:
      case 3:
        size = 2;
        break;
      default:
        size = 3;
        break;
    }
    Object[] args = new Object[size];
    switch (index) {
      case 2:
      case 3:
        args[0] = "com/intellij/plugins/drools/lang/psi/impl/DroolsInnerCreatorImpl";
        break;
      default:
        args[0] = "visitor";
        break;
    }
    // The second argument is the getter name for return checks but the class path for parameter
    // checks, matching where each message template puts its placeholders.
    switch (index) {
      case 2:
        args[1] = "getClassCreatorRest";
        break;
      case 3:
        args[1] = "getIdentifier";
        break;
      default:
        args[1] = "com/intellij/plugins/drools/lang/psi/impl/DroolsInnerCreatorImpl";
        break;
    }
    switch (index) {
      case 2:
      case 3:
        break;
      default:
        args[2] = "accept";
        break;
    }
    String format = String.format(message, args);
    switch (index) {
      case 2:
      case 3:
        throw new IllegalStateException(format);
      default:
        throw new IllegalArgumentException(format);
    }
  }
}
