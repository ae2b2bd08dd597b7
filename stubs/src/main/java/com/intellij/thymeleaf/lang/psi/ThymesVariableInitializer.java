// Stand-in for the host: the expression that gives a declared local variable its value.
package com.intellij.thymeleaf.lang.psi;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public interface ThymesVariableInitializer extends PsiElement {
  @NotNull
  ThymesElExpression getElExpression();
}
