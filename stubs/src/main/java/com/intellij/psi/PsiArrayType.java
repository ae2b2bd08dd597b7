// Stand-in for the host: a Java array type.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

public class PsiArrayType extends PsiType {
  private final PsiType myComponentType;

  public PsiArrayType(@NotNull PsiType componentType) {
    myComponentType = componentType;
  }

  public @NotNull PsiType getComponentType() {
    return myComponentType;
  }

  @Override
  public @NotNull String getPresentableText() {
    return myComponentType.getPresentableText() + "[]";
  }
}
