// Stand-in for the host: the console builder of a project, searching links in a scope.
package com.intellij.execution.filters;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;

public class TextConsoleBuilderImpl extends TextConsoleBuilder {
  public TextConsoleBuilderImpl(@NotNull Project project, @NotNull GlobalSearchScope scope) {
  }

  public TextConsoleBuilderImpl(@NotNull Project project) {
  }

  /** Whether the IDE's own link filters are added too. */
  public void setUsePredefinedMessageFilter(boolean usePredefinedMessageFilter) {
  }
}
