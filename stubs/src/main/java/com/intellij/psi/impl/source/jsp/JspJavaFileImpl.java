// Stand-in for the host: the Java view of a JSP file.
package com.intellij.psi.impl.source.jsp;

import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.impl.source.jsp.jspJava.JspClass;

public interface JspJavaFileImpl extends PsiJavaFile {
  JspClass getJavaClass();
}
