// Stand-in for the host: a pattern of Java methods.
package com.intellij.patterns;

import com.intellij.psi.PsiMethod;

public class PsiMethodPattern extends PsiModifierListOwnerPattern<PsiMethod, PsiMethodPattern> {
  public PsiMethodPattern() {
    super(PsiMethod.class);
  }

  public PsiMethodPattern withName(@org.jetbrains.annotations.NotNull String name) {
    return with(method -> name.equals(method.getName()));
  }

  public PsiMethodPattern inClass(@org.jetbrains.annotations.NotNull String qualifiedName) {
    return with(method -> method.getContainingClass() != null && qualifiedName.equals(method.getContainingClass().getQualifiedName()));
  }
}
