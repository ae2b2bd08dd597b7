package com.intellij.lang.javascript.config;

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

  @NotNull Set<VirtualFile> getOutFiles(@NotNull final VirtualFile file);

  @Nullable VirtualFile resolveFile(@NotNull final String normalizedModulePath, @NotNull final VirtualFile containingFile);

  boolean includesInPattern(@NotNull final VirtualFile file);

}
