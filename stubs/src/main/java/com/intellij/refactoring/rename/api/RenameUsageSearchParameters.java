// Stand-in for the host: what a rename usage search is asked for.
package com.intellij.refactoring.rename.api;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.SearchScope;
import org.jetbrains.annotations.NotNull;

public interface RenameUsageSearchParameters {
  @NotNull Project getProject();

  @NotNull RenameTarget getTarget();

  @NotNull SearchScope getSearchScope();
}
