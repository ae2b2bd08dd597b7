// Stand-in for the host: which page includes a JSP fragment (none here: each file is its own root).
package com.intellij.psi.impl.source.jsp;

import com.intellij.openapi.project.Project;
import com.intellij.psi.jsp.BaseJspFile;

public class JspContextManager {
  private static final JspContextManager ourInstance = new JspContextManager();

  public static JspContextManager getInstance(Project project) {
    return ourInstance;
  }

  public BaseJspFile getRootContextFile(BaseJspFile file) {
    return file;
  }
}
