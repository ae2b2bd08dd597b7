// Stand-in for the host: a Java field.
package com.intellij.psi;

public interface PsiField extends PsiMember, PsiVariable {
  PsiField[] EMPTY_ARRAY = new PsiField[0];

  default @org.jetbrains.annotations.NotNull String getName() {
    return "";
  }
}
