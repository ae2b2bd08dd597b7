package com.intellij.lang.ruby.rbs;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;

import org.jetbrains.annotations.NotNull;

/**
 * Whether a project works with RBS signatures.
 */
public final class RbsSupport {
  private RbsSupport() {}

  /**
   * A project uses RBS when its own files (not libraries) include RBS signature files.
   *
   * @param file the file the question is asked for
   */
  public static boolean isRbsUsedInProject(@NotNull Project project, @NotNull PsiFile file) {
    return FileTypeIndex.containsFileOfType(RbsFileType.INSTANCE, GlobalSearchScope.projectScope(project));
  }
}
