// Stand-in for the host: counts changes of a project's roots (none here).
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import org.jetbrains.annotations.NotNull;

public final class ProjectRootModificationTracker implements ModificationTracker {
  private static final ProjectRootModificationTracker INSTANCE = new ProjectRootModificationTracker();

  public static @NotNull ProjectRootModificationTracker getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  @Override
  public long getModificationCount() {
    return 0;
  }
}
