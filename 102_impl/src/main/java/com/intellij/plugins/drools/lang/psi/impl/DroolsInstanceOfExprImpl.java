/*
 * PSI node for an instanceof expression, with two required children: the tested DroolsExpression
 * and the DroolsType it is checked against. Each is looked up from the children when asked for.
 * Visitors arrive through the generic accept, which narrows DroolsVisitor instances to
 * visitInstanceOfExpr. All null checks route through $$$reportNull$$$0, which picks the message,
 * argument count and exception type from the index.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsExpression;
import com.intellij.plugins.drools.lang.psi.DroolsInstanceOfExpr;
import com.intellij.plugins.drools.lang.psi.DroolsType;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class DroolsInstanceOfExprImpl extends DroolsExpressionImpl implements DroolsInstanceOfExpr {
  public DroolsInstanceOfExprImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull DroolsVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(0);
    }
    visitor.visitInstanceOfExpr(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(1);
    }
    // Non-Drools visitors fall through to the expression base class's handling instead of being
    // cast.
    if (visitor instanceof DroolsVisitor) accept((DroolsVisitor)visitor);
    else super.accept(visitor);
  }

  @Override
  @NotNull
  public DroolsExpression getExpression() {
    // The operand and the type are separate child classes, so this lookup finds the expression and
    // getType finds the type independently.
    DroolsExpression expression = (DroolsExpression)findNotNullChildByClass(DroolsExpression.class);
    if (expression == null) {
      $$$reportNull$$$0(2);
    }
    return expression;
  }

  @Override
  @NotNull
  public DroolsType getType() {
    DroolsType type = (DroolsType)findNotNullChildByClass(DroolsType.class);
    if (type == null) {
      $$$reportNull$$$0(3);
    }
    return type;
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
        args[0] = "com/intellij/plugins/drools/lang/psi/impl/DroolsInstanceOfExprImpl";
        break;
      default:
        args[0] = "visitor";
        break;
    }
    switch (index) {
      case 2:
        args[1] = "getExpression";
        break;
      case 3:
        args[1] = "getType";
        break;
      default:
        args[1] = "com/intellij/plugins/drools/lang/psi/impl/DroolsInstanceOfExprImpl";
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
    // The exception type separates the two cases: IllegalStateException for a getter that broke
    // its non-null promise, IllegalArgumentException for a caller that passed null.
    switch (index) {
      case 2:
      case 3:
        throw new IllegalStateException(format);
      default:
        throw new IllegalArgumentException(format);
    }
  }
}
