// Stand-in for the host: reference helpers shared by elements.
package com.intellij.psi.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;

public final class SharedPsiElementImplUtil {
  private SharedPsiElementImplUtil() {
  }

  /** The element's own reference as a one-element array, or none. */
  public static PsiReference @NotNull [] getReferences(@NotNull PsiElement element) {
    PsiReference reference = element.getReference();
    return reference == null ? PsiReference.EMPTY_ARRAY : new PsiReference[]{reference};
  }
}
