// Stand-in for the host: a pattern of Java methods.
package com.intellij.patterns;

import com.intellij.psi.PsiMethod;

public class PsiMethodPattern extends PsiModifierListOwnerPattern<PsiMethod, PsiMethodPattern> {
  public PsiMethodPattern() {
    super(PsiMethod.class);
  }
}
