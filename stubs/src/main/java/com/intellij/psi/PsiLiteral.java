// Stand-in for the host: a literal.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

public interface PsiLiteral extends PsiElement {
  @Nullable Object getValue();
}
