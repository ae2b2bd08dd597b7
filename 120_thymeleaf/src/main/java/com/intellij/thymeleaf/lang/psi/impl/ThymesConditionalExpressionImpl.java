/*
 * PSI node for a conditional expression. accept sends ThymesVisitor instances to
 * visitConditionalExpression and hands other visitors to the superclass, while getElExpressionList
 * exposes the EL operands.
 */
package com.intellij.thymeleaf.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.thymeleaf.lang.psi.ThymesConditionalExpression;
import com.intellij.thymeleaf.lang.psi.ThymesElExpression;
import com.intellij.thymeleaf.lang.psi.ThymesVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ThymesConditionalExpressionImpl extends ThymesElExpressionImpl implements ThymesConditionalExpression {
   public ThymesConditionalExpressionImpl(ASTNode node) {
      super(node);
   }

   @Override
   public void accept(@NotNull ThymesVisitor visitor) {
      visitor.visitConditionalExpression(this);
   }

   @Override
   public void accept(@NotNull PsiElementVisitor visitor) {
      // Plain PsiElementVisitors get the generic handling from the superclass; only a
      // ThymesVisitor reaches the typed callback.
      if (visitor instanceof ThymesVisitor) { accept((ThymesVisitor) visitor); }
      else { super.accept(visitor); }
   }

   @NotNull
   @Override
   public List<ThymesElExpression> getElExpressionList() {
      // Only direct children are returned, first to last, giving an empty list when there are
      // none.
      return PsiTreeUtil.getChildrenOfTypeAsList(this, ThymesElExpression.class);
   }
}
