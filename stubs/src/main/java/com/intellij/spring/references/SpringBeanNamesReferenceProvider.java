// Stand-in for the host: the Spring plug-in's bean-name reference provider (only its required-class helper is called).
package com.intellij.spring.references;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringBeanNamesReferenceProvider {
  /** The class a bean named by the element must have; the stand-in host knows none. */
  public static @Nullable PsiClass determineRequiredClass(@NotNull PsiElement element) {
    return null;
  }
}
