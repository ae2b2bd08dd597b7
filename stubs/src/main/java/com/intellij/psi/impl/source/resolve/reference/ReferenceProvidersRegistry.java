// Stand-in for the host: the registry of reference contributors (none in the stand-in host).
package com.intellij.psi.impl.source.resolve.reference;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;

public class ReferenceProvidersRegistry {
  public static PsiReference @NotNull [] getReferencesFromProviders(@NotNull PsiElement context) {
    return PsiReference.EMPTY_ARRAY;
  }
}
