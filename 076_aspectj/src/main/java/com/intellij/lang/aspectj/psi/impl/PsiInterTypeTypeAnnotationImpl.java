/*
 * PSI element for an AspectJ inter-type type annotation. getSingleType reports a class only when
 * the pointcut expression is a plain reference that resolves to one. It also sends AspectJ
 * visitors to their own callback.
 */
package com.intellij.lang.aspectj.psi.impl;

import com.intellij.aop.psi.AopReferenceExpression;
import com.intellij.aop.psi.PsiPointcutExpression;
import com.intellij.aop.psi.PsiPointcutReferenceExpression;
import com.intellij.lang.ASTNode;
import com.intellij.lang.aspectj.psi.AjElementVisitor;
import com.intellij.lang.aspectj.psi.PsiInterTypeTypeAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PsiInterTypeTypeAnnotationImpl extends PsiInterTypeAnnotationBase implements PsiInterTypeTypeAnnotation {

  public PsiInterTypeTypeAnnotationImpl(@NotNull final ASTNode astNode) {
    super(astNode);
  }

  @Override
  public PsiClass getSingleType() {
    // Any other expression kind, a missing reference expression, or a target that is not a class
    // (an unresolved reference, for instance) yields null.
    final PsiPointcutExpression pcExpr = getPointcutExpression();

    if (pcExpr instanceof PsiPointcutReferenceExpression) {
      final AopReferenceExpression refExpr = ((PsiPointcutReferenceExpression)pcExpr).getReferenceExpression();

      if (refExpr != null) {
        final PsiElement target = refExpr.resolve();

        if (target instanceof PsiClass) {
          return ((PsiClass)target);
        }
      }
    }

    return null;
  }

  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof AjElementVisitor) {
      ((AjElementVisitor)visitor).visitInterTypeTypeAnnotation(this);
    } else {
      // Visitors other than AjElementVisitor visit this element through the default handling.
      super.accept(visitor);
    }
  }

  public String toString() {
    // Fixed debug name; unlike the reference element, it includes no source text.
    return "PsiInterTypeTypeAnnotation";
  }
}
