package com.intellij.lang.javascript.modules.imports;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/** Makes the executors of one kind of import for a place. */
public interface JSImportExecutorFactory {
  /** True when the candidate can be imported to the place this way. */
  boolean isAvailable(@NotNull JSImportCandidate candidate, @NotNull PsiElement place);

  @NotNull
  JSAddImportExecutor createExecutor(@NotNull PsiElement place);
}
