// Stand-in for the host: the scope and project of a search by name.
package com.intellij.util.indexing;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;

public class FindSymbolParameters {
  private final Project myProject;
  private final GlobalSearchScope mySearchScope;

  public FindSymbolParameters(@NotNull Project project, @NotNull GlobalSearchScope searchScope) {
    myProject = project;
    mySearchScope = searchScope;
  }

  public @NotNull GlobalSearchScope getSearchScope() {
    return mySearchScope;
  }

  public @NotNull Project getProject() {
    return myProject;
  }
}
