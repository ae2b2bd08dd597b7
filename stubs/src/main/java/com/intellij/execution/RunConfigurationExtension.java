// Stand-in for the host: an extension of Java run configurations.
package com.intellij.execution;

import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RunConfigurationExtension {
  public static @Nullable RefactoringElementListener wrapRefactoringElementListener(PsiElement element, @NotNull RunConfigurationBase configuration,
                                                                                   @Nullable RefactoringElementListener listener) {
    // Returns the listener unwrapped; the host lets extensions wrap it.
    return listener;
  }
}
