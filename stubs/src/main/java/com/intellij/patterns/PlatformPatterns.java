// Stand-in for the host: the entry to PSI patterns.
package com.intellij.patterns;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public class PlatformPatterns {
  public static @NotNull PsiElementPattern.Capture<PsiElement> psiElement() {
    return new PsiElementPattern.Capture<>(PsiElement.class);
  }

  public static @NotNull <T extends PsiElement> PsiElementPattern.Capture<T> psiElement(@NotNull Class<T> aClass) {
    return new PsiElementPattern.Capture<>(aClass);
  }

  public static @NotNull <T extends com.intellij.psi.PsiFile> PsiFilePattern.Capture<T> psiFile(@NotNull Class<T> aClass) {
    return new PsiFilePattern.Capture<>(aClass);
  }
}
