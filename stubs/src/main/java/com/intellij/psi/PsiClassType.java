// Stand-in for the host: a Java class type.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

public abstract class PsiClassType extends PsiType {
  public abstract @Nullable PsiClass resolve();
}
