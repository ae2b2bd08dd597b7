// Stand-in for the host: a variable a JSP page defines without a declaration in Java (request, session, tag variables).
package com.intellij.psi.jsp;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiVariable;

public interface JspImplicitVariable extends PsiVariable {
  PsiElement getDeclaration();
}
