// Stand-in for the host: a language's "optimize imports" action for a file.
package com.intellij.lang;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public interface ImportOptimizer {
  boolean supports(@NotNull PsiFile file);

  /** Prepares the optimization; the returned runnable applies it. */
  @NotNull Runnable processFile(@NotNull PsiFile file);
}
