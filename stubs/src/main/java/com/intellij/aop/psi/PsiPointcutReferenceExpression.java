// Stand-in for the host: a pointcut that is a reference (to a named pointcut or a type).
package com.intellij.aop.psi;

import org.jetbrains.annotations.Nullable;

public interface PsiPointcutReferenceExpression extends PsiPointcutExpression {
  @Nullable AopReferenceExpression getReferenceExpression();
}
