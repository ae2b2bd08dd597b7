// Stand-in for the host: a mapping of type parameters to types.
package com.intellij.psi;

public interface PsiSubstitutor {
  PsiSubstitutor EMPTY = new PsiSubstitutor() { };
}
