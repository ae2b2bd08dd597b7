package com.ixretro.inspectjs.utils;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * Whether two expressions are the same code: both absent, or the same tokens (white space left out).
 */
public final class EquivalenceChecker {
  private EquivalenceChecker() {
  }

  public static boolean expressionsAreEquivalent(@Nullable PsiElement expression1, @Nullable PsiElement expression2) {
    if (expression1 == null || expression2 == null) return expression1 == expression2;
    return PsiEquivalenceUtil.areElementsEquivalent(expression1, expression2);
  }
}
