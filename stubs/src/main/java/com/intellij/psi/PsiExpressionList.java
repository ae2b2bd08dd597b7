// Stand-in for the host: the argument list of a Java call.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

public interface PsiExpressionList extends PsiElement {
  PsiExpression @NotNull [] getExpressions();
}
