// Stand-in for the host: tree helpers of the AspectJ PSI (no inter-type injections here).
package com.intellij.lang.aspectj.psi.util;

import com.intellij.psi.PsiElement;

public class PsiInterTypeTreeUtil {
  public static boolean isInjectionInsideInterType(PsiElement element) {
    return false;
  }
}
