// Stand-in for the host: the Spring Web Services plug-in's fix that creates WEB-INF/<servlet>-servlet.xml.
package com.intellij.spring.ws.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.psi.PsiDirectory;
import org.jetbrains.annotations.NotNull;

/**
 * Only records the servlet name and directory, for callers to read back.
 */
public class CreateSpringWebServiceApplicationContextFix implements LocalQuickFix {
  private final String myServletName;
  private final PsiDirectory myDirectory;

  public CreateSpringWebServiceApplicationContextFix(@NotNull String servletName, @NotNull PsiDirectory directory) {
    myServletName = servletName;
    myDirectory = directory;
  }

  public @NotNull String getServletName() {
    return myServletName;
  }

  public @NotNull PsiDirectory getDirectory() {
    return myDirectory;
  }
}
