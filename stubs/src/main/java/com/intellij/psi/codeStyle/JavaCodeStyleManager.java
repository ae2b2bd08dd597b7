// Stand-in for the host: Java code style services (no editing here).
package com.intellij.psi.codeStyle;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiJavaFile;

public class JavaCodeStyleManager {
  private static final JavaCodeStyleManager ourInstance = new JavaCodeStyleManager();

  public static JavaCodeStyleManager getInstance(Project project) {
    return ourInstance;
  }

  public boolean addImport(PsiJavaFile file, PsiClass aClass) {
    return false;
  }
}
