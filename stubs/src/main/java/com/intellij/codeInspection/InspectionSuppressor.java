// Stand-in for the host: decides whether an inspection is suppressed at an element and offers the suppress fixes.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InspectionSuppressor {
  boolean isSuppressedFor(@NotNull PsiElement element, @NotNull String toolId);

  SuppressQuickFix @NotNull [] getSuppressActions(@Nullable PsiElement element, @NotNull String toolId);
}
