// Stand-in for the host: the CDI plug-in's bean declared by a class.
package com.intellij.cdi.beans;

import com.intellij.psi.PsiClass;
import org.jetbrains.annotations.NotNull;

public class CdiBeanPsiClassDescriptor extends AbstractCdiBeanDescriptor<PsiClass> {
  public CdiBeanPsiClassDescriptor(@NotNull PsiClass psiClass) {
    super(psiClass);
  }
}
