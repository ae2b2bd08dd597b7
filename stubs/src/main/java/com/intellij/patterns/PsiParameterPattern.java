// Stand-in for the host: a pattern of Java method parameters.
package com.intellij.patterns;

import com.intellij.psi.PsiParameter;

public class PsiParameterPattern extends PsiModifierListOwnerPattern<PsiParameter, PsiParameterPattern> {
  public PsiParameterPattern() {
    super(PsiParameter.class);
  }
}
