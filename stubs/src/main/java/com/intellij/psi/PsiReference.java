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

  /** Whether the reference resolves to the element or to one equivalent to it. */
  default boolean isReferenceTo(@NotNull PsiElement element) {
    PsiElement target = resolve();
    return element.equals(target) || target != null && target.isEquivalentTo(element);
  }

  default Object @NotNull [] getVariants() {
    return new Object[0];
  }

  default boolean isSoft() {
    return false;
  }
}
