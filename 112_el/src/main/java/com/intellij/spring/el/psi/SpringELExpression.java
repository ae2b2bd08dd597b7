package com.intellij.spring.el.psi;

import com.intellij.psi.PsiElement;

/**
 * An expression of the SpEL tree.
 */
public interface SpringELExpression extends PsiElement {
}
