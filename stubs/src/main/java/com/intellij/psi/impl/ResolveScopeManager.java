// Stand-in for the host: the scopes that references resolve in (the whole project with its libraries here).
package com.intellij.psi.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;

public final class ResolveScopeManager {
  private final Project myProject;

  private ResolveScopeManager(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull ResolveScopeManager getInstance(@NotNull Project project) {
    return new ResolveScopeManager(project);
  }

  /** The scope that references in the file resolve in by default: everything here. */
  public @NotNull GlobalSearchScope getDefaultResolveScope(@NotNull VirtualFile file) {
    return GlobalSearchScope.allScope(myProject);
  }
}
