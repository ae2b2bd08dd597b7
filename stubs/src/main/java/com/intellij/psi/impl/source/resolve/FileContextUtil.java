// Stand-in for the host: the element a file is injected into or made for.
package com.intellij.psi.impl.source.resolve;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

public final class FileContextUtil {
  private FileContextUtil() {
  }

  /** The file's context element, null for a file that has none. */
  public static @Nullable PsiElement getFileContext(@Nullable PsiFile file) {
    return file == null ? null : file.getContext();
  }
}
