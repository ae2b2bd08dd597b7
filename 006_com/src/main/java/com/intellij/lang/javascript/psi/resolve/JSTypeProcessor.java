package com.intellij.lang.javascript.psi.resolve;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Receives what a type evaluation finds: the elements an expression resolved to, or the element
 * whose type could not be found.
 */
public interface JSTypeProcessor {
  void processResolvedElement(@NotNull PsiElement element, @NotNull JSEvaluationResultContext evaluateContext);

  void setUnknownElement(@NotNull PsiElement element);
}
