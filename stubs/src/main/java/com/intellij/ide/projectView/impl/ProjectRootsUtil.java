// Stand-in for the host: where a file stands among the project's roots.
package com.intellij.ide.projectView.impl;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public final class ProjectRootsUtil {
  private ProjectRootsUtil() {
  }

  public static boolean isInTestSource(@NotNull PsiFile file) {
    return false;
  }
}
