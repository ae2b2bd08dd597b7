// Stand-in for the host: a method call of the Thymeleaf expression language.
package com.intellij.thymeleaf.lang.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface ThymesELMethodCallExpression extends ThymesElExpression {
  @NotNull PsiElement getMethod();
}
