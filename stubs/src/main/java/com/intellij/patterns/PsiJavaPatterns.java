// Stand-in for the host: the entry to Java PSI patterns.
package com.intellij.patterns;

public class PsiJavaPatterns {
  public static PsiClassPattern psiClass() {
    return new PsiClassPattern();
  }

  public static PsiMethodPattern psiMethod() {
    return new PsiMethodPattern();
  }

  public static PsiParameterPattern psiParameter() {
    return new PsiParameterPattern();
  }

  public static PsiExpressionPattern.Capture<com.intellij.psi.PsiExpression> psiExpression() {
    return new PsiExpressionPattern.Capture<>(com.intellij.psi.PsiExpression.class);
  }
}
