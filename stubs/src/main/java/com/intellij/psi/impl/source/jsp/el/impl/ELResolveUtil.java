// Stand-in for the host: resolves EL names (no JSP model here: nothing resolves).
package com.intellij.psi.impl.source.jsp.el.impl;

import com.intellij.jsp.impl.FunctionDescriptor;
import com.intellij.openapi.util.Key;
import com.intellij.psi.JavaResolveResult;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import com.intellij.psi.jsp.el.ELCallExpression;
import com.intellij.psi.jsp.el.ELExpression;

/**
 * Each method returns a fixed value: getContext gives null even for a.b, so every name reads as
 * top-level, and process never calls the processor.
 */
public class ELResolveUtil {
  public static final Key<PsiType> EL_VARS_TYPE = Key.create("EL_VARS_TYPE");
  public static final Key<FunctionDescriptor> EL_FUNCTION_DESCRIPTOR = Key.create("EL_FUNCTION_DESCRIPTOR");

  /** The expression whose property this one names (a in a.b), or null for a top-level name. */
  public static ELExpression getContext(ELExpression element) {
    return null;
  }

  public static PsiType resolveContextAsType(ELExpression context) {
    return null;
  }

  public static boolean isMapOrListSpecialType(PsiClass aClass, PsiFile file) {
    return false;
  }

  public static JavaResolveResult[] resolveElement(ELExpression element) {
    return JavaResolveResult.EMPTY_ARRAY;
  }

  public static boolean process(ELExpression element, ELElementProcessor processor) {
    return true;
  }

  public static boolean allowPropertyMethodName(ELExpression element) {
    return false;
  }

  public static boolean allowMethodNameCompletion(ELExpression element) {
    return false;
  }

  public static boolean allowMethodParameters(ELExpression element, PsiMethod method) {
    return false;
  }

  public static FunctionDescriptor getFunctionDescriptor(ELCallExpression call) {
    return null;
  }
}
