// Stand-in for the host: Java PSI helpers.
package com.intellij.psi.util;

import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import org.jetbrains.annotations.Nullable;

public final class PsiUtil {
  /** The element type of an Iterable type (not worked out here). */
  public static @Nullable PsiType extractIterableTypeParameter(@Nullable PsiType psiType, boolean eraseTypeParameter) {
    return null;
  }

  public static boolean isAnnotationMethod(@Nullable PsiMethod method) {
    return false;
  }

  public static boolean isLocalOrAnonymousClass(@org.jetbrains.annotations.NotNull com.intellij.psi.PsiClass psiClass) {
    if (psiClass instanceof com.intellij.psi.PsiAnonymousClass) return true;
    com.intellij.psi.PsiElement parent = psiClass.getParent();
    return parent != null && !(parent instanceof com.intellij.psi.PsiClass) && !(parent instanceof com.intellij.psi.PsiFile);
  }
}
