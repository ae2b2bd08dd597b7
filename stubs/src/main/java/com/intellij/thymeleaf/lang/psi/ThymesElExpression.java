// Stand-in for the host: an expression of the Thymeleaf expression language.
package com.intellij.thymeleaf.lang.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiType;

import org.jetbrains.annotations.Nullable;

public interface ThymesElExpression extends PsiElement {
  /** The Java type the expression evaluates to, or null when it is not known. */
  @Nullable
  PsiType getType();
}
