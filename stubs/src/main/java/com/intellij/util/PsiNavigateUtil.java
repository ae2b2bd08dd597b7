// Stand-in for the host: opens a PSI element in the editor (no editors here).
package com.intellij.util;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public final class PsiNavigateUtil {
  private PsiNavigateUtil() {
  }

  public static void navigate(@Nullable PsiElement psiElement) {
  }
}
