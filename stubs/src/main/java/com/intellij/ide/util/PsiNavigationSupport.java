// Stand-in for the host: makes navigation targets for PSI elements (none here).
package com.intellij.ide.util;

import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiNavigationSupport {
  private static final PsiNavigationSupport INSTANCE = new PsiNavigationSupport();

  public static @NotNull PsiNavigationSupport getInstance() {
    return INSTANCE;
  }

  /** Opens the file at the offset (a negative offset keeps the caret where it was). */
  public @NotNull Navigatable createNavigatable(@NotNull com.intellij.openapi.project.Project project, @NotNull com.intellij.openapi.vfs.VirtualFile file, int offset) {
    return new com.intellij.openapi.fileEditor.OpenFileDescriptor(project, file, offset);
  }

  public @Nullable Navigatable getDescriptor(@NotNull PsiElement element) {
    return null;
  }
}
