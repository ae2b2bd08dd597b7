// Stand-in for the host: the project's web resource directories (a project service; none here).
package com.intellij.webcore.resourceRoots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;

public class WebResourcesPathsConfiguration {
  public static @Nullable WebResourcesPathsConfiguration getInstance(@NotNull Project project) {
    return project.getService(WebResourcesPathsConfiguration.class);
  }

  public @NotNull Collection<VirtualFile> getResourceDirectories() {
    return Collections.emptyList();
  }
}
