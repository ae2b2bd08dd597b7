// Stand-in for the host: the methods of a Spring Security expression root class (none without libraries).
package com.intellij.spring.security.model.xml.converters;

import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiMethod;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;

public final class SecurityExpressionRootMethodsUtil {
  private SecurityExpressionRootMethodsUtil() {
  }

  public static @NotNull Collection<PsiMethod> getExpressionRootMethods(@NotNull Module module, @NotNull String rootClass) {
    return Collections.emptyList();
  }
}
