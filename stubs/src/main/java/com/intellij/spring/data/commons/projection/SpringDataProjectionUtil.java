// Stand-in for the host: the Spring Data plug-in's projection checks (finds no projections here).
package com.intellij.spring.data.commons.projection;

import com.intellij.psi.PsiClass;
import org.jetbrains.annotations.NotNull;

public final class SpringDataProjectionUtil {
  public static boolean isExplicitProjectionType(@NotNull PsiClass projectionClass, @NotNull PsiClass domainClass, @NotNull PsiClass repositoryClass) {
    return false;
  }

  public static boolean hasProjectionMethods(@NotNull PsiClass projectionClass, @NotNull PsiClass domainClass) {
    return false;
  }
}
