// Stand-in for the host: the standard search scopes of a project.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class ProjectScope {
  private ProjectScope() {
  }

  public static @NotNull GlobalSearchScope getProjectScope(@NotNull Project project) {
    return GlobalSearchScope.projectScope(project);
  }

  /** The scope of the project's own content: the project scope here. */
  public static @NotNull GlobalSearchScope getContentScope(@NotNull Project project) {
    return getProjectScope(project);
  }

  public static @NotNull GlobalSearchScope getAllScope(@NotNull Project project) {
    return GlobalSearchScope.allScope(project);
  }

  /** The files of the project's libraries (the stand-in project has none). */
  public static @NotNull GlobalSearchScope getLibrariesScope(@NotNull Project project) {
    return GlobalSearchScope.EMPTY_SCOPE;
  }

  /** The name the project's own files scope is shown and stored under. */
  public static @NotNull String getProjectFilesScopeName() {
    return "Project Files";
  }
}
