// Stand-in for the host: a name = value pair of a Java annotation.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

public interface PsiNameValuePair extends PsiElement {
  default @Nullable PsiAnnotationMemberValue getValue() {
    return null;
  }
}
