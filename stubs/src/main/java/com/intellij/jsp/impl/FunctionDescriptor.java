// Stand-in for the host: an EL function declared in a tag library.
package com.intellij.jsp.impl;

import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import com.intellij.psi.xml.XmlTag;

import java.util.List;

public interface FunctionDescriptor {
  XmlTag getTag();

  PsiType getResultType();

  String getFunctionReturnType();

  PsiMethod getReferencedMethod();

  List<String> getFunctionParameters();
}
