// Stand-in for the host: a pointcut expression of the AOP support.
package com.intellij.aop.psi;

import com.intellij.psi.PsiElement;

public interface PsiPointcutExpression extends PsiElement {
}
