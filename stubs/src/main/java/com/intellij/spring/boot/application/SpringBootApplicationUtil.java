// Stand-in for the host: the Spring Boot plug-in's checks of application classes (none is one here).
package com.intellij.spring.boot.application;

import com.intellij.psi.PsiClass;
import org.jetbrains.annotations.Nullable;

public final class SpringBootApplicationUtil {
  public static boolean isSpringApplication(@Nullable PsiClass psiClass) {
    return false;
  }

  public static boolean hasMainMethod(@Nullable PsiClass psiClass) {
    return false;
  }

  public static @Nullable PsiClass guessUastMainClass(@Nullable PsiClass psiClass) {
    return psiClass;
  }
}
