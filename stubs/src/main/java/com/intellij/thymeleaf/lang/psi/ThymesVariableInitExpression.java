// Stand-in for the host: a local variable declaration {@code name=expression} of the Thymeleaf expression language.
package com.intellij.thymeleaf.lang.psi;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public interface ThymesVariableInitExpression extends PsiElement {
  @NotNull
  ThymesLocalVariableName getLocalVariableName();

  @NotNull
  ThymesVariableInitializer getVariableInitializer();
}
