// Stand-in for the host: where a file stands among the project's roots.
package com.intellij.ide.projectView.impl;

import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public final class ProjectRootsUtil {
  private ProjectRootsUtil() {
  }

  public static boolean isInTestSource(@NotNull PsiFile file) {
    return false;
  }

  /** No project home, module content root or source root is known here. */
  public static boolean isProjectHome(@NotNull com.intellij.psi.PsiDirectory directory) {
    return false;
  }

  public static boolean isModuleContentRoot(@NotNull com.intellij.psi.PsiDirectory directory) {
    return false;
  }

  public static boolean isSourceRoot(@NotNull com.intellij.psi.PsiDirectory directory) {
    return false;
  }

  public static boolean isInSource(@NotNull com.intellij.psi.PsiDirectory directory) {
    return ProjectRootManager.getInstance(directory.getProject()).getFileIndex().isInSourceContent(directory.getVirtualFile());
  }
}
