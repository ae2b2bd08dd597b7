// Stand-in for the host: the CDI plug-in's managed bean (a bean class).
package com.intellij.cdi.beans;

import com.intellij.psi.PsiClass;
import org.jetbrains.annotations.NotNull;

public class ManagedBeanDescriptor extends CdiBeanPsiClassDescriptor {
  public ManagedBeanDescriptor(@NotNull PsiClass psiClass) {
    super(psiClass);
  }
}
