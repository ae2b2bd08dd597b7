// Stand-in for the host: the index of JSP includes (none here).
package com.intellij.psi.impl.source.jsp;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public class JspFileIndex {
  private static final JspFileIndex ourInstance = new JspFileIndex();

  public static JspFileIndex getInstance(Project project) {
    return ourInstance;
  }

  public PsiFile getFirstIncludingFile(PsiFile file) {
    return null;
  }
}
