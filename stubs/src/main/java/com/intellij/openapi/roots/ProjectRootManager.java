// Stand-in for the host: the roots of a project; it also counts root changes.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import org.jetbrains.annotations.NotNull;

public class ProjectRootManager implements ModificationTracker {
  private final Project myProject;

  public ProjectRootManager() {
    this(null);
  }

  /** The roots of the project: its base directory is its one content root. */
  public ProjectRootManager(@org.jetbrains.annotations.Nullable Project project) {
    myProject = project;
  }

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

  /** Files under the content root are in the project's content. */
  public @NotNull ProjectFileIndex getFileIndex() {
    return new ProjectFileIndex() {
      @Override
      public boolean isInContent(@NotNull com.intellij.openapi.vfs.VirtualFile file) {
        return getContentRootForFile(file) != null;
      }

      @Override
      public @org.jetbrains.annotations.Nullable com.intellij.openapi.vfs.VirtualFile getContentRootForFile(@NotNull com.intellij.openapi.vfs.VirtualFile file) {
        for (com.intellij.openapi.vfs.VirtualFile root : getContentRoots()) {
          if (com.intellij.openapi.vfs.VfsUtilCore.isAncestor(root, file, false)) return root;
        }
        return null;
      }

      @Override
      public @org.jetbrains.annotations.Nullable com.intellij.openapi.vfs.VirtualFile getContentRootForFile(@NotNull com.intellij.openapi.vfs.VirtualFile file,
                                                                                                           boolean honorExclusion) {
        return getContentRootForFile(file);
      }

      /** The project's one module holds the files under its content root. */
      @Override
      public @org.jetbrains.annotations.Nullable com.intellij.openapi.module.Module getModuleForFile(@NotNull com.intellij.openapi.vfs.VirtualFile file) {
        com.intellij.openapi.module.Module[] modules = myProject == null ? new com.intellij.openapi.module.Module[0]
                                                                         : com.intellij.openapi.module.ModuleManager.getInstance(myProject).getModules();
        return modules.length > 0 && isInContent(file) ? modules[0] : null;
      }
    };
  }

  /** The project's base directory (none for a project without one). */
  public com.intellij.openapi.vfs.VirtualFile @NotNull [] getContentRoots() {
    com.intellij.openapi.vfs.VirtualFile base = myProject == null ? null : myProject.getBaseDir();
    return base == null ? com.intellij.openapi.vfs.VirtualFile.EMPTY_ARRAY : new com.intellij.openapi.vfs.VirtualFile[]{base};
  }

  /** No source roots are configured here. */
  public com.intellij.openapi.vfs.VirtualFile @NotNull [] getContentSourceRoots() {
    return com.intellij.openapi.vfs.VirtualFile.EMPTY_ARRAY;
  }
}
