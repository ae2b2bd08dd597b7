// Stand-in for the host: the parameter list of a Java annotation.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

public interface PsiAnnotationParameterList extends PsiElement {
  default PsiNameValuePair @NotNull [] getAttributes() {
    return new PsiNameValuePair[0];
  }
}
