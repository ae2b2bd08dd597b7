// Stand-in for the host: finds the workspace file set a file belongs to (no index here: none).
package com.intellij.workspaceModel.core.fileIndex;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WorkspaceFileIndex {
  private static final WorkspaceFileIndex INSTANCE = new WorkspaceFileIndex();

  public static @NotNull WorkspaceFileIndex getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  public @Nullable WorkspaceFileSet findFileSet(@NotNull VirtualFile file, boolean honorExclusion, boolean includeContentSets,
                                                boolean includeExternalSets, boolean includeExternalSourceSets,
                                                boolean includeCustomKindSets, boolean includeGeneratedSets,
                                                boolean includeSharedSets) {
    return null;
  }

  /** A set of files registered in the workspace model. */
  public interface WorkspaceFileSet {
  }
}
