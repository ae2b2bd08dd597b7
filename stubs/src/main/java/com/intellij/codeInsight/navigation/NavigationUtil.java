// Stand-in for the host: popups that let the user choose among PSI elements (none is shown here).
package com.intellij.codeInsight.navigation;

import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.PsiElementProcessor;
import org.jetbrains.annotations.NotNull;

public final class NavigationUtil {
  private NavigationUtil() {
  }

  public static <T extends PsiElement> @NotNull JBPopup getPsiElementPopup(PsiElement @NotNull [] elements,
                                                                           @NotNull PsiElementListCellRenderer<T> renderer,
                                                                           String title,
                                                                           @NotNull PsiElementProcessor<T> processor) {
    return new JBPopup() {
    };
  }
}
