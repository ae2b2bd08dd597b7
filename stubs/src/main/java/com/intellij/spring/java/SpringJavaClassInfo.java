// Stand-in for the host: what Spring knows about a Java class.
package com.intellij.spring.java;

import com.intellij.psi.PsiClass;
import org.jetbrains.annotations.NotNull;

public class SpringJavaClassInfo {
  public static @NotNull SpringJavaClassInfo getSpringJavaClassInfo(@NotNull PsiClass psiClass) {
    return new SpringJavaClassInfo();
  }

  public boolean isStereotypeJavaBean() {
    return false;
  }

  public boolean isMappedDomBean() {
    return false;
  }
}
