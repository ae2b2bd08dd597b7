// Stand-in for the host: the ActionScript plug-in's import writer (that plug-in is not here, so nothing is written).
package com.intellij.lang.javascript.flex;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ImportUtils {
  private ImportUtils() {
  }

  /** Adds an import of the qualified name for the place. */
  public static void doImport(@NotNull PsiElement subject, @NotNull String qName, boolean quickFix) {
  }

  /** Imports the qualified type name for the place and answers the text to write there, with the element imported (here: the name unchanged, nothing imported). */
  public static @NotNull Pair<String, PsiElement> importAndShortenReference(@Nullable String qName, @NotNull PsiElement place,
                                                                           boolean quickFix, boolean onlyIfAlreadyImported) {
    return Pair.create(qName, null);
  }
}
