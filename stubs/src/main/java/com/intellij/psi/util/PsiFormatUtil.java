// Stand-in for the host: formats Java elements as text.
package com.intellij.psi.util;

import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiSubstitutor;

public class PsiFormatUtil {
  public static String formatMethod(PsiMethod method, PsiSubstitutor substitutor, int options, int parameterOptions) {
    return method.getName() + "()";
  }
}
