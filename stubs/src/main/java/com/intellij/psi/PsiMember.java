// Stand-in for the host: a member of a Java class (class, method, field).
package com.intellij.psi;

public interface PsiMember extends PsiModifierListOwner {

  default @org.jetbrains.annotations.Nullable PsiClass getContainingClass() {
    return null;
  }
}
