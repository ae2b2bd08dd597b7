// Stand-in for the host: an expression of the JSP expression language.
package com.intellij.psi.jsp.el;

import com.intellij.psi.PsiElement;

public interface ELExpression extends PsiElement {
}
