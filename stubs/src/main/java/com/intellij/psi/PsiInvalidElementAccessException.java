// Stand-in for the host: thrown when an element that is no longer valid is used.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

public class PsiInvalidElementAccessException extends RuntimeException {
  public PsiInvalidElementAccessException(@Nullable PsiElement element) {
    super("Element: " + (element == null ? null : element.getClass()) + " is not valid");
  }
}
