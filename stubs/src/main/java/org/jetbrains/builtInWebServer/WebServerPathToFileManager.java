// Stand-in for the host: maps the built-in web server's request paths to a project's files; here it finds none.
package org.jetbrains.builtInWebServer;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WebServerPathToFileManager {
  private final Project myProject;

  public WebServerPathToFileManager(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull WebServerPathToFileManager getInstance(@NotNull Project project) {
    return new WebServerPathToFileManager(project);
  }

  public @Nullable VirtualFile findVirtualFile(@NotNull String path) {
    return null;
  }

  public @Nullable PathInfo getPathInfo(@NotNull String path) {
    return null;
  }

  /** The server's path of a project file (no server here: none). */
  public @Nullable String getPath(@NotNull VirtualFile file) {
    return null;
  }
}
