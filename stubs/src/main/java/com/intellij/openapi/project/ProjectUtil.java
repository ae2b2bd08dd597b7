// Stand-in for the host: finds the project of a file (no projects hold files here).
package com.intellij.openapi.project;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProjectUtil {
  private ProjectUtil() {
  }

  public static @Nullable Project guessProjectForFile(@NotNull VirtualFile file) {
    return null;
  }

  /** The project a component of a window belongs to; no window holds a project here, so the default one. */
  public static @NotNull Project guessCurrentProject(@Nullable javax.swing.JComponent component) {
    return ProjectManager.getInstance().getDefaultProject();
  }

  /** The project's base directory, when it has one. */
  public static @Nullable VirtualFile guessProjectDir(@NotNull Project project) {
    return project.getBaseDir();
  }

  /** Headless: modules have no directory of their own here. */
  public static @Nullable VirtualFile guessModuleDir(@NotNull com.intellij.openapi.module.Module module) {
    return null;
  }
}
