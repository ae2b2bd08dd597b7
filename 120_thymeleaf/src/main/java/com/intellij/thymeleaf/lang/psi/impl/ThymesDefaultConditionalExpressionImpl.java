/*
 * PSI node for a default-conditional expression. accept routes a ThymesVisitor to
 * visitDefaultConditionalExpression and any other visitor to the superclass, and
 * getElExpressionList returns the EL operands.
 */
package com.intellij.thymeleaf.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.thymeleaf.lang.psi.ThymesDefaultConditionalExpression;
import com.intellij.thymeleaf.lang.psi.ThymesElExpression;
import com.intellij.thymeleaf.lang.psi.ThymesVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ThymesDefaultConditionalExpressionImpl extends ThymesElExpressionImpl implements ThymesDefaultConditionalExpression {
   public ThymesDefaultConditionalExpressionImpl(ASTNode node) {
      super(node);
   }

   @Override
   public void accept(@NotNull ThymesVisitor visitor) {
      visitor.visitDefaultConditionalExpression(this);
   }

   @Override
   public void accept(@NotNull PsiElementVisitor visitor) {
      // The instanceof check lets generic tree walkers still traverse this node while Thymes-aware
      // visitors get the specific callback.
      if (visitor instanceof ThymesVisitor) { accept((ThymesVisitor) visitor); }
      else { super.accept(visitor); }
   }

   @NotNull
   @Override
   public List<ThymesElExpression> getElExpressionList() {
      // Operands are the direct EL children in document order; deeper expressions are reached
      // through those children.
      return PsiTreeUtil.getChildrenOfTypeAsList(this, ThymesElExpression.class);
   }
}
