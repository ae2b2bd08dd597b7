// Stand-in for the host: the visitor of the Thymeleaf expression PSI (expression kinds fall back to visitElExpression).
package com.intellij.thymeleaf.lang.psi;

import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * Expression kinds forward to visitElExpression, declaration parts to visitElement, so one
 * override of visitElExpression sees every expression kind.
 */
public class ThymesVisitor extends PsiElementVisitor {
  public void visitConditionalExpression(@NotNull ThymesConditionalExpression o) {
    visitElExpression(o);
  }

  public void visitDefaultConditionalExpression(@NotNull ThymesDefaultConditionalExpression o) {
    visitElExpression(o);
  }

  public void visitELBinaryAdditionExpression(@NotNull ThymesELBinaryAdditionExpression o) {
    visitElExpression(o);
  }

  public void visitELBinaryConditionExpression(@NotNull ThymesELBinaryConditionExpression o) {
    visitElExpression(o);
  }

  public void visitELBinaryMultiplyExpression(@NotNull ThymesELBinaryMultiplyExpression o) {
    visitElExpression(o);
  }

  public void visitVariableInitExpression(@NotNull ThymesVariableInitExpression o) {
    visitElement(o);
  }

  public void visitVariableInitializer(@NotNull ThymesVariableInitializer o) {
    visitElement(o);
  }

  public void visitElExpression(@NotNull ThymesElExpression o) {
    visitElement(o);
  }
}
