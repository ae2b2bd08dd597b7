// Stand-in for the host: JVM names of PSI classes and methods.
package com.intellij.debugger.engine;

import com.intellij.debugger.SourcePosition;
import com.intellij.debugger.engine.evaluation.EvaluateException;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JVMNameUtil {
  private JVMNameUtil() {
  }

  /** No types are known here, so no signature can be computed. */
  public static @NotNull JVMName getJVMSignature(@NotNull PsiMethod method) {
    return process -> {
      throw new EvaluateException("No signature for " + method.getName());
    };
  }

  public static @Nullable String getNonAnonymousClassName(@NotNull PsiClass aClass) {
    return aClass.getQualifiedName();
  }

  /** The outermost class that contains the class. */
  public static @Nullable PsiClass getTopLevelParentClass(@NotNull PsiClass psiClass) {
    PsiClass top = psiClass;
    for (PsiClass c = psiClass.getContainingClass(); c != null; c = c.getContainingClass()) top = c;
    return top;
  }

  public static @Nullable PsiClass getClassAt(@NotNull SourcePosition position) {
    return null;
  }
}
