// Stand-in for the host: a Java method parameter.
package com.intellij.psi;

public interface PsiParameter extends PsiVariable {
  PsiParameter[] EMPTY_ARRAY = new PsiParameter[0];
}
