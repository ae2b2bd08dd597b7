// Stand-in for the host: finds a named search scope of a project; every name answers the project scope.
package com.intellij.ide.util.scopeChooser;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ScopeChooserUtils {
  private ScopeChooserUtils() {
  }

  public static @NotNull GlobalSearchScope findScopeByName(@NotNull Project project, @Nullable String scopeName) {
    return GlobalSearchScope.projectScope(project);
  }
}
