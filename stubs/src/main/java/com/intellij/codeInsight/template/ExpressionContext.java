// Stand-in for the host: where a live-template expression is being calculated.
package com.intellij.codeInsight.template;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface ExpressionContext {
  /** The element at the offset where the template variable starts. */
  @Nullable PsiElement getPsiElementAtStartOffset();
}
