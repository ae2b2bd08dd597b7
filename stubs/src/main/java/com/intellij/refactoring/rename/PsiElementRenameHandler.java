// Stand-in for the host: the rename action's checks.
package com.intellij.refactoring.rename;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public class PsiElementRenameHandler {
  /** Whether the element may be renamed: here, whether it is writable. */
  public static boolean canRename(Project project, @Nullable Editor editor, PsiElement element) {
    return element.isWritable();
  }
}
