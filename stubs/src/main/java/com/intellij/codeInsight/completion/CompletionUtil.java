// Stand-in for the host: completion helpers; completion runs on the original file here, so elements are their own originals.
package com.intellij.codeInsight.completion;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public final class CompletionUtil {
  private CompletionUtil() {
  }

  public static @NotNull <T extends PsiElement> T getOriginalOrSelf(@NotNull T psi) {
    return psi;
  }

  public static <T extends PsiElement> T getOriginalElement(@NotNull T psi) {
    return psi;
  }
}
