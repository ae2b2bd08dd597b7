package com.intellij.lang.javascript.config;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Import graph over files. It gives the root files, the outgoing edges of each file, module path
 * resolution and a pattern check.
 */
public interface JSFileImports {

  @NotNull Set<VirtualFile> getRootFiles();

  /** The root files of the graph built from the root file (a config or a detached file): by default the imports' own roots. */
  default @NotNull Set<VirtualFile> getRootFiles(@NotNull VirtualFile rootFile) {
    return getRootFiles();
  }

  @NotNull Project getProject();

  /** Called before a graph is built from these imports and after it ends; an implementation may keep what it reads meanwhile. */
  default void startCaching() {
  }

  default void stopCaching() {
  }

  @NotNull Set<VirtualFile> getOutFiles(@NotNull final VirtualFile file);

  @Nullable VirtualFile resolveFile(@NotNull final String normalizedModulePath, @NotNull final VirtualFile containingFile);

  boolean includesInPattern(@NotNull final VirtualFile file);

}
