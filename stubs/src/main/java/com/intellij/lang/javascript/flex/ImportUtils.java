// Stand-in for the host: the ActionScript plug-in's import writer (that plug-in is not here, so nothing is written).
package com.intellij.lang.javascript.flex;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public final class ImportUtils {
  private ImportUtils() {
  }

  /** Adds an import of the qualified name for the place. */
  public static void doImport(@NotNull PsiElement subject, @NotNull String qName, boolean quickFix) {
  }
}
