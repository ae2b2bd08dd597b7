package com.intellij.psi.css.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Presentation helpers for named CSS items.
 */
public final class CssNamedItemPresentation {
  private CssNamedItemPresentation() {
  }

  /** The name of the file that holds the element. */
  public static @Nullable String getLocationString(@NotNull PsiElement element) {
    PsiFile file = element.getContainingFile();
    return file == null ? null : file.getName();
  }
}
