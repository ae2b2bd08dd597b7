// Stand-in for the host: a reference that may be qualified, such as a.b.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

public interface PsiQualifiedReference extends PsiReference {
  @Nullable PsiElement getQualifier();

  @Nullable String getReferenceName();
}
