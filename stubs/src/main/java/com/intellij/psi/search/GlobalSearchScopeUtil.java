// Stand-in for the host: conversions between search scopes.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public final class GlobalSearchScopeUtil {
  private GlobalSearchScopeUtil() {
  }

  /** A global scope stays as it is; any other scope has no files here. */
  public static @NotNull GlobalSearchScope toGlobalSearchScope(@NotNull SearchScope scope, @NotNull Project project) {
    return scope instanceof GlobalSearchScope global ? global : GlobalSearchScope.EMPTY_SCOPE;
  }
}
