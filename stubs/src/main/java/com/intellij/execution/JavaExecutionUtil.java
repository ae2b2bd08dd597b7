// Stand-in for the host: helpers for running Java classes.
package com.intellij.execution;

import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiClass;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JavaExecutionUtil {
  /** The short name of a qualified class name. */
  public static @Nullable String getPresentableClassName(@Nullable String qualifiedName) {
    if (qualifiedName == null) return null;
    return qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
  }

  public static @Nullable String getRuntimeQualifiedName(@Nullable PsiClass psiClass) {
    return psiClass == null ? null : psiClass.getQualifiedName();
  }

  public static @Nullable Module findModule(@Nullable PsiClass psiClass) {
    return null;
  }
}
