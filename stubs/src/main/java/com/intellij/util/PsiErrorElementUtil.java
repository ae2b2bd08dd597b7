// Stand-in for the host: whether a file's syntax tree has errors (no file is parsed for that here).
package com.intellij.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public final class PsiErrorElementUtil {
  private PsiErrorElementUtil() {
  }

  public static boolean hasErrors(@NotNull Project project, @NotNull VirtualFile file) {
    return false;
  }
}
