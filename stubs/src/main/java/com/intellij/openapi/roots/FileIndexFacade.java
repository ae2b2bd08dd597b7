// Stand-in for the host: project-content checks for a file; answers what the project file index says.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class FileIndexFacade {
  private final Project myProject;

  private FileIndexFacade(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull FileIndexFacade getInstance(@NotNull Project project) {
    return new FileIndexFacade(project);
  }

  public boolean isInContent(@NotNull VirtualFile file) {
    return ProjectFileIndex.getInstance(myProject).isInContent(file);
  }
}
