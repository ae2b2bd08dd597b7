// Stand-in for the host: describes elements in the messages of refactorings.
package com.intellij.refactoring.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import org.jetbrains.annotations.NotNull;

public final class RefactoringUIUtil {
  private RefactoringUIUtil() {
  }

  /** The element's name (empty when it has none). */
  public static @NotNull String getDescription(@NotNull PsiElement element, boolean includeParent) {
    String name = element instanceof PsiNamedElement named ? named.getName() : null;
    return name == null ? "" : name;
  }
}
