// Stand-in for the host: where reference providers are registered by pattern.
package com.intellij.psi;

import com.intellij.patterns.ElementPattern;
import org.jetbrains.annotations.NotNull;

public abstract class PsiReferenceRegistrar {
  public <T extends PsiElement> void registerReferenceProvider(@NotNull ElementPattern<T> pattern, @NotNull PsiReferenceProvider provider, double priority) {
  }

  /** A provider for elements of the unified syntax tree (Java and Kotlin alike). */
  public void registerUastReferenceProvider(@NotNull ElementPattern<? extends org.jetbrains.uast.UElement> pattern,
                                            @NotNull UastReferenceProvider provider, double priority) {
  }

  public <T extends PsiElement> void registerReferenceProvider(@NotNull ElementPattern<T> pattern, @NotNull PsiReferenceProvider provider) {
    registerReferenceProvider(pattern, provider, 0.0);
  }
}
