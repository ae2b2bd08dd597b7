// Stand-in for the host: the background highlighter; a restart does nothing here.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public class DaemonCodeAnalyzer {
  private static final DaemonCodeAnalyzer INSTANCE = new DaemonCodeAnalyzer();

  public static DaemonCodeAnalyzer getInstance(Project project) {
    return INSTANCE;
  }

  public void restart() {
  }

  public void restart(@NotNull PsiFile file) {
  }

  public void restart(@NotNull Object reason) {
  }
}
