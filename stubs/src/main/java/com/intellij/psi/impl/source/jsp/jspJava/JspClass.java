// Stand-in for the host: the Java class a JSP page is compiled to.
package com.intellij.psi.impl.source.jsp.jspJava;

import com.intellij.psi.PsiClass;

public interface JspClass extends PsiClass {
}
