// Stand-in for the host: the project's roots with the call that makes the IDE re-read them (no roots here, no listeners).
package com.intellij.openapi.roots.ex;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import org.jetbrains.annotations.NotNull;

public class ProjectRootManagerEx extends ProjectRootManager {
  public static @NotNull ProjectRootManagerEx getInstanceEx(@NotNull Project project) {
    return new ProjectRootManagerEx();
  }

  /** Runs the change; there is no one to tell of it. */
  public void makeRootsChange(@NotNull Runnable runnable, boolean fileTypes, boolean fireEvents) {
    runnable.run();
  }

  /** Runs the change; there is no one to tell of it nor anything to rescan. */
  public void makeRootsChange(@NotNull Runnable runnable, @NotNull com.intellij.openapi.project.RootsChangeRescanningInfo rescanningInfo) {
    runnable.run();
  }
}
