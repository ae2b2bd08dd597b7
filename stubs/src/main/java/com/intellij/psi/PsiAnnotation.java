// Stand-in for the host: a Java annotation.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiAnnotation extends PsiElement {
  PsiAnnotation[] EMPTY_ARRAY = new PsiAnnotation[0];

  default @Nullable String getQualifiedName() {
    return null;
  }

  default @Nullable PsiAnnotationMemberValue findAttributeValue(@Nullable String attributeName) {
    return findDeclaredAttributeValue(attributeName);
  }

  default @Nullable PsiAnnotationMemberValue findDeclaredAttributeValue(@Nullable String attributeName) {
    return null;
  }

  default @Nullable PsiJavaCodeReferenceElement getNameReferenceElement() {
    return null;
  }

  default @NotNull PsiAnnotationParameterList getParameterList() {
    return new PsiAnnotationParameterList() {
    };
  }
}
