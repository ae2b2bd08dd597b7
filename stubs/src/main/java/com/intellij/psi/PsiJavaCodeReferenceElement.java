// Stand-in for the host: a reference in Java code.
package com.intellij.psi;

public interface PsiJavaCodeReferenceElement extends PsiElement {

  default @org.jetbrains.annotations.Nullable PsiElement resolve() {
    return null;
  }

  default @org.jetbrains.annotations.Nullable PsiElement getReferenceNameElement() {
    return null;
  }

  PsiJavaCodeReferenceElement[] EMPTY_ARRAY = new PsiJavaCodeReferenceElement[0];
}
