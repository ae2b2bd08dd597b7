// Stand-in for the host: finds files by name through the index; no index is kept here.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public final class FilenameIndex {
  private FilenameIndex() {
  }

  public static PsiFile @NotNull [] getFilesByName(@NotNull Project project, @NotNull String name, @NotNull GlobalSearchScope scope) {
    return new PsiFile[0];
  }
}
