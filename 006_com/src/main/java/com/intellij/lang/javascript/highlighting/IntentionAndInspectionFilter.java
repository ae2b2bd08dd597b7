package com.intellij.lang.javascript.highlighting;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Decides whether an inspection's problems are reported at an element. The program registers no
 * filter that narrows this, so every inspection is supported everywhere.
 */
public final class IntentionAndInspectionFilter {
  private IntentionAndInspectionFilter() {
  }

  public static boolean isInspectionSupportedForElement(@NotNull String inspectionId, @NotNull PsiElement element) {
    return true;
  }
}
