// Stand-in for the host: converts a canonical Java type text to a type (the stand-in host resolves none).
package com.intellij.util.xml;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CanonicalPsiTypeConverterImpl extends Converter<PsiType> {
  @Override
  public @Nullable PsiType fromString(@Nullable String s, ConvertContext context) {
    return null;
  }

  @Override
  public @Nullable String toString(@Nullable PsiType t, ConvertContext context) {
    return null;
  }

  public PsiReference @NotNull [] getReferences(@Nullable PsiType type, @NotNull String typeText, int startOffsetInText, @NotNull PsiElement element) {
    return PsiReference.EMPTY_ARRAY;
  }
}
