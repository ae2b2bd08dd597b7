// Stand-in for the host: the roots of a project; it also counts root changes.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import org.jetbrains.annotations.NotNull;

public class ProjectRootManager implements ModificationTracker {
  public static @NotNull ProjectRootManager getInstance(@NotNull Project project) {
    return project.getService(ProjectRootManager.class);
  }

  @Override
  public long getModificationCount() {
    return 0;
  }

  /** No SDK is configured here. */
  public @org.jetbrains.annotations.Nullable com.intellij.openapi.projectRoots.Sdk getProjectSdk() {
    return null;
  }

  public @NotNull ProjectFileIndex getFileIndex() {
    return file -> false;
  }

  /** No content roots are configured here. */
  public com.intellij.openapi.vfs.VirtualFile @NotNull [] getContentRoots() {
    return com.intellij.openapi.vfs.VirtualFile.EMPTY_ARRAY;
  }

  /** No source roots are configured here. */
  public com.intellij.openapi.vfs.VirtualFile @NotNull [] getContentSourceRoots() {
    return com.intellij.openapi.vfs.VirtualFile.EMPTY_ARRAY;
  }
}
