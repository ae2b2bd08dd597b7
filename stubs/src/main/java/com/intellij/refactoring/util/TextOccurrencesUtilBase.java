// Stand-in for the host: text-occurrence helpers for refactorings (here: no string literals are known).
package com.intellij.refactoring.util;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public final class TextOccurrencesUtilBase {
  private TextOccurrencesUtilBase() {
  }

  public static boolean isStringLiteralElement(@NotNull PsiElement element) {
    return false;
  }
}
