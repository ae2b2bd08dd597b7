// Stand-in for the host: an element with a name identifier.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

public interface PsiNameIdentifierOwner extends PsiElement {
  @Nullable PsiElement getNameIdentifier();
}
