// Stand-in for the host: where AspectJ files sit in a project (source content or not).
package com.intellij.lang.aspectj.util;

import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public final class FileIndexUtil {
  private FileIndexUtil() {
  }

  /** Whether the file is in the project's source content. */
  public static boolean isAspectJSourceFile(@NotNull PsiFile file) {
    VirtualFile virtualFile = file.getVirtualFile();
    return virtualFile != null && ProjectRootManager.getInstance(file.getProject()).getFileIndex().isInSourceContent(virtualFile);
  }

  public static boolean isAspectJSourceFile(@NotNull VirtualFile file, @NotNull com.intellij.openapi.project.Project project) {
    return ProjectRootManager.getInstance(project).getFileIndex().isInSourceContent(file);
  }
}
