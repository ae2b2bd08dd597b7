// Stand-in for the host: the value of an annotation string attribute, with its converted form.
package com.intellij.jam;

import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiLiteral;
import com.intellij.psi.PsiManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JamStringAttributeElement<T> {
  @Nullable String getStringValue();

  @Nullable T getValue();

  default @Nullable PsiAnnotationMemberValue getPsiElement() {
    return null;
  }

  default @Nullable PsiLiteral getPsiLiteral() {
    return null;
  }

  @NotNull PsiManager getPsiManager();

  default @NotNull JamAnnotationElement getParentAnnotationElement() {
    return () -> null;
  }
}
