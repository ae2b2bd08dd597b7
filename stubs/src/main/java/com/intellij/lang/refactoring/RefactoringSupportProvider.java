// Stand-in for the host: what refactorings a language supports; the host's Extract Method asks its language's provider for the handler.
package com.intellij.lang.refactoring;

import com.intellij.refactoring.RefactoringActionHandler;
import org.jetbrains.annotations.Nullable;

public abstract class RefactoringSupportProvider {
  /** The handler of Extract Method in the language; null when the language has none. */
  public @Nullable RefactoringActionHandler getExtractMethodHandler() {
    return null;
  }
}
