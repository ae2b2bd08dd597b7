// Stand-in for the host: the CDI plug-in's factory of bean descriptors.
package com.intellij.cdi.manager;

import com.intellij.cdi.beans.AbstractCdiBeanDescriptor;
import com.intellij.cdi.beans.CdiBeanDescriptor;
import com.intellij.cdi.beans.ManagedBeanDescriptor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMember;
import org.jetbrains.annotations.NotNull;

public final class CdiDescriptorsFactory {
  public static @NotNull CdiBeanDescriptor createCdiBeanDescriptor(@NotNull PsiClass psiClass) {
    return new ManagedBeanDescriptor(psiClass);
  }

  public static @NotNull CdiBeanDescriptor createProducerCdiBeanDescriptor(@NotNull PsiMember member) {
    return new AbstractCdiBeanDescriptor<PsiMember>(member) {
    };
  }
}
