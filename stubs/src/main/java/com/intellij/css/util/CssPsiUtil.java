// Stand-in for the host: CSS PSI helpers.
package com.intellij.css.util;

import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public final class CssPsiUtil {
  private CssPsiUtil() {
  }

  public static @NotNull Language getStylesheetLanguage(@NotNull PsiElement element) {
    return element.getLanguage();
  }
}
