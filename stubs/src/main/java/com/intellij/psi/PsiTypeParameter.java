// Stand-in for the host: a type parameter of a Java class or method.
package com.intellij.psi;

public interface PsiTypeParameter extends PsiClass {
  default PsiTypeParameterListOwner getOwner() {
    return null;
  }
}
