// Stand-in for the host: the type part of a Java declaration.
package com.intellij.psi;

public interface PsiTypeElement extends PsiElement {
  default @org.jetbrains.annotations.Nullable PsiJavaCodeReferenceElement getInnermostComponentReferenceElement() {
    return null;
  }
}
