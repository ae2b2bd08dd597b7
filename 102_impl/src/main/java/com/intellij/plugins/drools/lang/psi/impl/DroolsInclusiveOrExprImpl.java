/*
 * PSI node for an inclusive-or expression in the Drools tree, wrapping an AST node and exposing
 * its operand sub-expressions. Visitors reach it by double dispatch: the generic accept narrows to
 * the Drools-specific overload when it can, and that overload calls visitInclusiveOrExpr. Both the
 * visitor null checks and the list null check end in $$$reportNull$$$0, which throws with a
 * message naming the offending parameter or method.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsExpression;
import com.intellij.plugins.drools.lang.psi.DroolsInclusiveOrExpr;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DroolsInclusiveOrExprImpl extends DroolsExpressionImpl implements DroolsInclusiveOrExpr {
  public DroolsInclusiveOrExprImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull DroolsVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(0);
    }
    visitor.visitInclusiveOrExpr(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(1);
    }
    // A DroolsVisitor gets the typed callback. Any other visitor falls back to the superclass's
    // generic handling, so non-Drools tree walks still reach this node.
    if (visitor instanceof DroolsVisitor) accept((DroolsVisitor)visitor);
    else super.accept(visitor);
  }

  @Override
  @NotNull
  public List<DroolsExpression> getExpressionList() {
    // Collects the direct children that are Drools expressions, in tree order. Deeper descendants
    // are not included, and a node with no such children yields an empty list.
    List<DroolsExpression> list = PsiTreeUtil.getChildrenOfTypeAsList(this, DroolsExpression.class);
    if (list == null) {
      $$$reportNull$$$0(2);
    }
    return list;
  }

  private static void $$$reportNull$$$0(int index) {
    String message;
    // Index 2 marks a null return from getExpressionList and leads to an IllegalStateException
    // with two format arguments. Indexes 0 and 1 mark a null visitor in either accept overload and
    // lead to an IllegalArgumentException with three. For example, index 1 formats to the
    // parameter 'visitor' of
    // com/intellij/plugins/drools/lang/psi/impl/DroolsInclusiveOrExprImpl.accept.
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
        args[0] = "com/intellij/plugins/drools/lang/psi/impl/DroolsInclusiveOrExprImpl";
        break;
      default:
        args[0] = "visitor";
        break;
    }
    switch (index) {
      case 2:
        args[1] = "getExpressionList";
        break;
      default:
        args[1] = "com/intellij/plugins/drools/lang/psi/impl/DroolsInclusiveOrExprImpl";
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
