/*
 * Base PSI node for Thymeleaf expressions: it routes visitors to an expression-specific callback
 * and works out its type on request.
 */
package com.intellij.thymeleaf.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiType;
import com.intellij.thymeleaf.lang.psi.ThymeleafParserUtil;
import com.intellij.thymeleaf.lang.psi.ThymesElExpression;
import com.intellij.thymeleaf.lang.psi.ThymesVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the expression nodes of the Thymeleaf expression PSI.
 */
public class ThymesElExpressionImpl extends ThymeleafPsiCompositeElementImpl implements ThymesElExpression {
  public ThymesElExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull ThymesVisitor visitor) {
    visitor.visitElExpression(this);
  }

  /**
   * A ThymesVisitor gets visitElExpression through the overload above, and any other visitor gets
   * the superclass's generic element visit.
   */
  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof ThymesVisitor) {
      accept((ThymesVisitor)visitor);
    }
    else {
      super.accept(visitor);
    }
  }

  /**
   * ThymeleafParserUtil computes the type again on every call, since nothing is cached here, and
   * the result may be null.
   */
  @Nullable
  @Override
  public PsiType getType() {
    return ThymeleafParserUtil.getType(this);
  }
}
