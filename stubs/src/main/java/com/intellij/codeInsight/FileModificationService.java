// Stand-in for the host: makes files writable before changes.
package com.intellij.codeInsight;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Prepare methods always return true here; IntelliJ's fail for read-only files.
 */
public class FileModificationService {
  private static final FileModificationService ourInstance = new FileModificationService();

  public static @NotNull FileModificationService getInstance() {
    return ourInstance;
  }

  public boolean preparePsiElementsForWrite(PsiElement @NotNull ... elements) {
    return true;
  }

  public boolean preparePsiElementForWrite(@org.jetbrains.annotations.Nullable PsiElement element) {
    return true;
  }

  public boolean prepareFileForWrite(@org.jetbrains.annotations.Nullable com.intellij.psi.PsiFile file) {
    return true;
  }
}
