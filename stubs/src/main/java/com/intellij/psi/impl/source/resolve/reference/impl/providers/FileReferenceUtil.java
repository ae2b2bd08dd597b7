// Stand-in for the host: resolves file references in an element's text; no references resolve here.
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

public final class FileReferenceUtil {
  private FileReferenceUtil() {
  }

  public static @Nullable PsiFile findFile(@Nullable PsiElement element) {
    return null;
  }
}
