// Stand-in for the host: starts builds (none here).
package com.intellij.openapi.compiler;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompilerManager {
  public static @NotNull CompilerManager getInstance(@NotNull Project project) {
    return project.getService(CompilerManager.class);
  }

  public boolean isCompilationActive() {
    return false;
  }

  /**
   * Starts no build and never calls back, unlike the platform.
   */
  public void make(@NotNull CompileScope scope, @Nullable CompileStatusNotification callback) {
  }

  public boolean isExcludedFromCompilation(@NotNull com.intellij.openapi.vfs.VirtualFile file) {
    return false;
  }
}
