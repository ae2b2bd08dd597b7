// Stand-in for the host: a reference from one PSI element to another.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiReference {
  PsiReference[] EMPTY_ARRAY = new PsiReference[0];

  @NotNull PsiElement getElement();

  @NotNull TextRange getRangeInElement();

  @Nullable PsiElement resolve();

  default @NotNull String getCanonicalText() {
    return getRangeInElement().substring(String.valueOf(getElement().getText()));
  }

  default PsiElement handleElementRename(@NotNull String newElementName) throws com.intellij.util.IncorrectOperationException {
    return getElement();
  }

  default PsiElement bindToElement(@NotNull PsiElement element) throws com.intellij.util.IncorrectOperationException {
    return getElement();
  }

  default boolean isReferenceTo(@NotNull PsiElement element) {
    return element.equals(resolve());
  }

  default Object @NotNull [] getVariants() {
    return new Object[0];
  }

  default boolean isSoft() {
    return false;
  }
}
