// Stand-in for the host: Java type helpers.
package com.intellij.psi.util;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiType;
import org.jetbrains.annotations.Nullable;

public final class PsiTypesUtil {
  private PsiTypesUtil() {
  }

  public static @Nullable PsiClass getPsiClass(@Nullable PsiType psiType) {
    return psiType instanceof PsiClassType ? ((PsiClassType)psiType).resolve() : null;
  }

  /** The type of the class itself. */
  public static @org.jetbrains.annotations.NotNull PsiClassType getClassType(@org.jetbrains.annotations.NotNull PsiClass psiClass) {
    // Only resolve() is defined here, unlike IntelliJ's full class type.
    return new PsiClassType() {
      @Override
      public PsiClass resolve() {
        return psiClass;
      }
    };
  }
}
