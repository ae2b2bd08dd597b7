// Stand-in for the host: a run configuration that follows refactorings of its elements.
package com.intellij.execution.configurations;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import org.jetbrains.annotations.Nullable;

public interface RefactoringListenerProvider {
  @Nullable RefactoringElementListener getRefactoringElementListener(PsiElement element);
}
