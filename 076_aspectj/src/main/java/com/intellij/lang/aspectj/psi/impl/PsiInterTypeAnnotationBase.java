package com.intellij.lang.aspectj.psi.impl;

import com.intellij.aop.psi.PsiPointcutExpression;
import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.aspectj.psi.PsiInterTypeAnnotation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the inter-type annotations ("declare @type", ...): the annotation is put on what its
 * pointcut selects.
 */
public abstract class PsiInterTypeAnnotationBase extends ASTWrapperPsiElement implements PsiInterTypeAnnotation {
  protected PsiInterTypeAnnotationBase(@NotNull final ASTNode astNode) {
    super(astNode);
  }

  /** The pointcut child, if written. */
  @Nullable
  public PsiPointcutExpression getPointcutExpression() {
    return findChildByClass(PsiPointcutExpression.class);
  }
}
