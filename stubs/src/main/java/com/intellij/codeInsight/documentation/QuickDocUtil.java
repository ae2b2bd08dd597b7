// Stand-in for the host: helpers of the quick documentation popup (no popup here).
package com.intellij.codeInsight.documentation;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class QuickDocUtil {
  private QuickDocUtil() {
  }

  /** Shows the new text in the quick documentation popup of the element, if one is open (never here). */
  public static void updateQuickDoc(@NotNull Project project, @NotNull PsiElement element, @Nullable String documentation) {
  }
}
