// Stand-in for the host: one target of a poly-variant reference.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

public interface ResolveResult {
  ResolveResult[] EMPTY_ARRAY = new ResolveResult[0];

  @Nullable PsiElement getElement();

  default boolean isValidResult() {
    return getElement() != null;
  }
}
