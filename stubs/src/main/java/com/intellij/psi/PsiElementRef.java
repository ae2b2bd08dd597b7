// Stand-in for the host: a reference to a PSI element that may not exist yet.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PsiElementRef<T extends PsiElement> {
  private final T myElement;

  private PsiElementRef(T element) {
    myElement = element;
  }

  public static <T extends PsiElement> @NotNull PsiElementRef<T> real(@NotNull T element) {
    return new PsiElementRef<>(element);
  }

  public @Nullable T getPsiElement() {
    return myElement;
  }
}
