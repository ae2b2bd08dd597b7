// Stand-in for the host: refactoring listeners for run configurations of a class (none here).
package com.intellij.execution.junit;

import com.intellij.execution.SingleClassConfiguration;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * getClassOrPackageListener always returns no listener here, so renaming or moving a class never
 * updates a configuration, unlike the IntelliJ Platform.
 */
public class RefactoringListeners {
  public static @Nullable RefactoringElementListener getClassOrPackageListener(PsiElement element, @NotNull Accessor accessor) {
    return null;
  }

  public interface Accessor {
  }

  public static class SingleClassConfigurationAccessor implements Accessor {
    public SingleClassConfigurationAccessor(@NotNull SingleClassConfiguration configuration) {
    }
  }
}
