// Stand-in for the host: receives what an EL name may stand for.
package com.intellij.psi.impl.source.jsp.el.impl;

import com.intellij.lang.properties.IProperty;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.jsp.el.ELVariable;

/**
 * Declares one callback per kind of candidate, with variables taken in both a PSI and an EL form.
 */
public interface ELElementProcessor {
  boolean processMethod(PsiMethod method);

  boolean processField(PsiField field);

  boolean processProperty(IProperty property);

  void setSubstitutor(PsiSubstitutor substitutor);

  String getNameHint();

  boolean processNSPrefix(String prefix);

  boolean processVariable(PsiVariable variable);

  boolean processVariable(ELVariable variable);
}
