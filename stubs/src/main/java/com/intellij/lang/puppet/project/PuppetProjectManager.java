// Stand-in for the host: the Puppet plug-in's index of Puppet modules and environments of a project (none here).
package com.intellij.lang.puppet.project;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PuppetProjectManager {
  public static @NotNull PuppetProjectManager getInstance(@NotNull Project project) {
    return project.getService(PuppetProjectManager.class);
  }

  public @Nullable PuppetEntity<?> findModuleOrEnvironmentForFile(@NotNull VirtualFile file) {
    return null;
  }
}
