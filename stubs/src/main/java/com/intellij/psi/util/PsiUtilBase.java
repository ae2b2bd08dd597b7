// Stand-in for the host: PSI helpers that need an editor.
package com.intellij.psi.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PsiUtilBase {
  private PsiUtilBase() {
  }

  /** The file of the editor's document. */
  public static @Nullable PsiFile getPsiFileInEditor(@NotNull Editor editor, @NotNull Project project) {
    return PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
  }

  /** The virtual file of a file or directory element; null for other elements. */
  public static @Nullable com.intellij.openapi.vfs.VirtualFile asVirtualFile(@Nullable com.intellij.psi.PsiElement element) {
    if (element instanceof com.intellij.psi.PsiFileSystemItem) {
      return ((com.intellij.psi.PsiFileSystemItem)element).getVirtualFile();
    }
    return null;
  }
}
