// Stand-in for the host: the views of a JSP file (its JSP, Java and template-language trees).
package com.intellij.lang.jsp;

import com.intellij.lang.Language;
import com.intellij.psi.PsiFile;

public interface JspxFileViewProvider extends com.intellij.psi.FileViewProvider {
  PsiFile getPsi(Language language);
}
