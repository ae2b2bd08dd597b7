// Stand-in for the host: suppression by comments and annotations.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public final class SuppressionUtil {
  private SuppressionUtil() {
  }

  /** Whether the tool's result is suppressed at the element: never in the stand-in host. */
  public static boolean inspectionResultSuppressed(@NotNull PsiElement place, @NotNull LocalInspectionTool tool) {
    return false;
  }
}
