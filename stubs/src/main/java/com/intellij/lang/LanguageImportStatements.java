// Stand-in for the host: the import optimizers registered per language (none registered here).
package com.intellij.lang;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.Set;

public final class LanguageImportStatements {
  public static final LanguageImportStatements INSTANCE = new LanguageImportStatements();

  private LanguageImportStatements() {
  }

  public @NotNull Set<ImportOptimizer> forFile(@NotNull PsiFile file) {
    return Collections.emptySet();
  }
}
