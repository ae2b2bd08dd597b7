// Stand-in for the host: maps elements of a completion copy of a file back to the original file.
package com.intellij.codeInsight.completion;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CompletionUtilCoreImpl {
  private CompletionUtilCoreImpl() {
  }

  /** The element of the original file the element was copied from; no completion copies are made here, so the element itself. */
  public static <T extends PsiElement> @Nullable T getOriginalElement(@NotNull T element) {
    return element;
  }

  /** The same, for an element of a copy of the given file. */
  public static <T extends PsiElement> @Nullable T getOriginalElement(@NotNull T element, @NotNull com.intellij.psi.PsiFile file) {
    return element;
  }
}
