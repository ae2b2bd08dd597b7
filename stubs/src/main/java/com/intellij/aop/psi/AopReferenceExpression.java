// Stand-in for the host: a reference inside a pointcut expression.
package com.intellij.aop.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface AopReferenceExpression extends PsiElement {
  @Nullable PsiElement resolve();
}
