package com.intellij.spring.el.psi;

import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * Visitor of the SpEL tree: each node kind has its callback, which falls back to the expression's.
 */
public class SpringELGeneratedVisitor extends PsiElementVisitor {
  public void visitELInlineMapEntry(@NotNull SpringELInlineMapEntry o) {
    visitELExpression(o);
  }

  public void visitELExpression(@NotNull SpringELExpression o) {
    visitElement(o);
  }
}
