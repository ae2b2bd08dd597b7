// Stand-in for the host: what a find-usages search looks for, and where.
package com.intellij.find.usages.api;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.SearchScope;
import org.jetbrains.annotations.NotNull;

public interface UsageSearchParameters {
  @NotNull Project getProject();

  @NotNull SearchTarget getTarget();

  @NotNull SearchScope getSearchScope();
}
