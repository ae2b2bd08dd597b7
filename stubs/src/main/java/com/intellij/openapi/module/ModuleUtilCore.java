// Stand-in for the host: finds the module of a file (through the project's file index) or element.
package com.intellij.openapi.module;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleUtilCore {
  /** The module of the element's file. */
  public static @Nullable Module findModuleForPsiElement(@NotNull PsiElement element) {
    return findModuleForFile(element.getContainingFile());
  }

  public static @Nullable Module findModuleForFile(@NotNull com.intellij.openapi.vfs.VirtualFile file, @NotNull com.intellij.openapi.project.Project project) {
    com.intellij.openapi.roots.ProjectRootManager manager = com.intellij.openapi.roots.ProjectRootManager.getInstance(project);
    return manager == null ? null : manager.getFileIndex().getModuleForFile(file);
  }

  /** The module of the file on disk that the PSI file reads (none for a file in memory only). */
  public static @Nullable Module findModuleForFile(@Nullable com.intellij.psi.PsiFile file) {
    com.intellij.openapi.vfs.VirtualFile virtualFile = file == null ? null : file.getVirtualFile();
    return virtualFile == null ? null : findModuleForFile(virtualFile, file.getProject());
  }
}
