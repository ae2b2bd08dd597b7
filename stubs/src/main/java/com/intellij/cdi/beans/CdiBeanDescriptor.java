// Stand-in for the host: the CDI plug-in's description of a bean.
package com.intellij.cdi.beans;

import com.intellij.psi.PsiMember;

public interface CdiBeanDescriptor<T extends PsiMember> {
  T getIdentifyingElement();
}
