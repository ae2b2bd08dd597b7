// Stand-in for the host: what a search of a Spring model looks for.
package com.intellij.spring.model;

import com.intellij.psi.PsiClass;
import org.jetbrains.annotations.NotNull;

public class SpringModelSearchParameters {
  public static BeanClass byClass(@NotNull PsiClass psiClass) {
    return new BeanClass(psiClass);
  }

  public static class BeanClass extends SpringModelSearchParameters {
    private final PsiClass myClass;
    private boolean myWithInheritors;

    BeanClass(PsiClass psiClass) {
      myClass = psiClass;
    }

    public BeanClass effectiveBeanTypes() {
      return this;
    }

    public BeanClass withInheritors() {
      myWithInheritors = true;
      return this;
    }
  }
}
