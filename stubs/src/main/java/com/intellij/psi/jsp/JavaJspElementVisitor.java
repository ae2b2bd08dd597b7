// Stand-in for the host: a visitor of JSP files and their Java parts.
package com.intellij.psi.jsp;

import com.intellij.psi.PsiElementVisitor;

public abstract class JavaJspElementVisitor extends PsiElementVisitor {
  public void visitJspFile(JspFile file) {
    visitFile(file);
  }
}
