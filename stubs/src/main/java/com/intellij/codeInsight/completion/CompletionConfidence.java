// Stand-in for the host: says, per language, whether typing should open the completion popup by itself.
package com.intellij.codeInsight.completion;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ThreeState;
import org.jetbrains.annotations.NotNull;

public abstract class CompletionConfidence {
  /** YES keeps the popup closed, NO opens it, UNSURE leaves the choice to the next confidence. */
  public @NotNull ThreeState shouldSkipAutopopup(@NotNull PsiElement contextElement, @NotNull PsiFile psiFile, int offset) {
    return ThreeState.UNSURE;
  }
}
