// Stand-in for the host: the parameter list of a Java method.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

public interface PsiParameterList extends PsiElement {
  PsiParameter @NotNull [] getParameters();

  default int getParametersCount() {
    return getParameters().length;
  }
}
