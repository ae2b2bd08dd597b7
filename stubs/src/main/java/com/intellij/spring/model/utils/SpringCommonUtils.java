// Stand-in for the host: Spring helpers.
package com.intellij.spring.model.utils;

import com.intellij.openapi.module.Module;

import com.intellij.psi.PsiClass;
import org.jetbrains.annotations.Nullable;

public final class SpringCommonUtils {
  private SpringCommonUtils() {
  }

  public static boolean isSpringBeanCandidateClass(@Nullable PsiClass psiClass) {
    return psiClass != null && !psiClass.isInterface() && !psiClass.isEnum();
  }

  /** The class of the given name in the module's dependencies and libraries. */
  public static @Nullable PsiClass findLibraryClass(@Nullable com.intellij.openapi.module.Module module, @org.jetbrains.annotations.NotNull String className) {
    return module == null ? null : com.intellij.psi.JavaPsiFacade.getInstance(module.getProject())
      .findClass(className, com.intellij.psi.search.GlobalSearchScope.moduleWithDependenciesAndLibrariesScope(module));
  }

  public static boolean isConfiguration(@org.jetbrains.annotations.NotNull PsiClass psiClass) {
    return false;
  }

  /** Splits a list value at commas, semicolons and whitespace. */
  public static @org.jetbrains.annotations.NotNull java.util.List<String> tokenize(@org.jetbrains.annotations.NotNull String value) {
    java.util.List<String> result = new java.util.ArrayList<>();
    java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(value, ",; \t\n");
    while (tokenizer.hasMoreTokens()) result.add(tokenizer.nextToken());
    return result;
  }
}
