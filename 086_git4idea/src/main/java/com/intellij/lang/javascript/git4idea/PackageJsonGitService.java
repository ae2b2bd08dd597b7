package com.intellij.lang.javascript.git4idea;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Git facts about the directory of a package.json (an application service implemented over the
 * host's Git plug-in).
 */
public interface PackageJsonGitService {
  /** The first URL of the "origin" remote of the repository holding the directory; null when there is none. */
  @Nullable String getDirOriginUrl(@NotNull Project project, @NotNull VirtualFile dir);
}
