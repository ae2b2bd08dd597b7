/*
 * PSI node for a square-arguments element. It wraps the AST node it is given and exposes the
 * expression children found under it. A generic PSI visitor that is also a DroolsVisitor is routed
 * to visitSquareArguments. Any other visitor goes to the base class. Null visitor arguments and
 * null results are all reported through one static helper that throws.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsExpression;
import com.intellij.plugins.drools.lang.psi.DroolsSquareArguments;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DroolsSquareArgumentsImpl extends DroolsPsiCompositeElementImpl implements DroolsSquareArguments {
  public DroolsSquareArgumentsImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull DroolsVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(0);
    }
    visitor.visitSquareArguments(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(1);
    }
    // The runtime type check selects the Drools-specific dispatch. Without it, a Drools visitor
    // would only get the base class's generic handling.
    if (visitor instanceof DroolsVisitor) accept((DroolsVisitor)visitor);
    else super.accept(visitor);
  }

  @Override
  @NotNull
  public List<DroolsExpression> getExpressionList() {
    // Collects only the direct children that are DroolsExpression instances, in document order. A
    // node with no such children gives an empty list.
    List<DroolsExpression> list = PsiTreeUtil.getChildrenOfTypeAsList(this, DroolsExpression.class);
    if (list == null) $$$reportNull$$$0(2);
    return list;
  }

  /**
   * argNum 2 means the list getter returned null, and raises IllegalStateException. The values 0
   * and 1 come from the two accept overloads and fall to the default branch, which replaces the
   * message and raises IllegalArgumentException naming parameter 'visitor'.
   */
  private static void $$$reportNull$$$0(int argNum) {
    String msg = String.format("@NotNull method %s.%s must not return null", "com/intellij/plugins/drools/lang/psi/impl/DroolsSquareArgumentsImpl", "getExpressionList");
    RuntimeException exception;
    switch (argNum) {
      case 2:
        exception = new IllegalStateException(msg);
        break;
      default:
        msg = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "visitor", "com/intellij/plugins/drools/lang/psi/impl/DroolsSquareArgumentsImpl", "accept");
        exception = new IllegalArgumentException(msg);
        break;
    }
    throw exception;
  }
}
