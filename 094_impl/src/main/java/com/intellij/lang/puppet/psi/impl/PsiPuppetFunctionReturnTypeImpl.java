/*
 * Represents the return type child of a function definition. It routes visitors to
 * visitFunctionReturnType and exposes the expression it holds.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetExpression;
import com.intellij.lang.puppet.psi.PsiPuppetFunctionReturnType;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiPuppetFunctionReturnTypeImpl extends PuppetCompositePsiElementBase implements PsiPuppetFunctionReturnType {
  public PsiPuppetFunctionReturnTypeImpl(final ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PsiPuppetVisitor visitor) {
    visitor.visitFunctionReturnType(this);
  }

  /**
   * A Puppet visitor reaches visitFunctionReturnType through the typed overload. Other visitors
   * get the superclass handling.
   */
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PsiPuppetVisitor) {
      accept((PsiPuppetVisitor) visitor);
    }
    else {
      super.accept(visitor);
    }
  }

  @Nullable
  public PsiPuppetExpression getExpression() {
    // Takes only the first direct expression child and returns null when the node has none, so
    // callers must null-check.
    return PsiTreeUtil.getChildOfType(this, PsiPuppetExpression.class);
  }
}
