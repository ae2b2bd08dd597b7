// Stand-in for the host: maps the built-in web server's request paths to a project's files.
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
    PathInfo info = getPathInfo(path);
    return info == null ? null : info.myFile;
  }

  /** The file at that path under one of the project's content roots, else what the registered roots providers give for the path. */
  public @Nullable PathInfo getPathInfo(@NotNull String path) {
    for (VirtualFile root : com.intellij.openapi.roots.ProjectRootManager.getInstance(myProject).getContentRoots()) {
      VirtualFile file = root.findFileByRelativePath(path);
      if (file != null) return new PathInfo(file);
    }
    FileResolver resolver = new FileResolver() { };
    for (WebServerRootsProvider provider : WebServerRootsProvider.EP_NAME.getExtensionList()) {
      PathInfo info = provider.resolve(path, myProject, resolver);
      if (info != null) return info;
    }
    return null;
  }

  /** The server's path of a project file (no server here: none). */
  public @Nullable String getPath(@NotNull VirtualFile file) {
    return null;
  }
}
