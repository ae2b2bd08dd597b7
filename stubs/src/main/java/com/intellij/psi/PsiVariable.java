// Stand-in for the host: a Java variable (field, parameter, local).
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

public interface PsiVariable extends PsiModifierListOwner {
  @NotNull PsiType getType();

  default @org.jetbrains.annotations.Nullable String getName() {
    return null;
  }
}
