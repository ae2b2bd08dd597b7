package com.intellij.lang.typescript.tsconfig;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

/** The import structure a TypeScript import graph is built from: its root files and, for each file, the files it imports. */
public interface TypeScriptFileImports {
  /** The files the graph starts from. */
  @NotNull
  Set<VirtualFile> getRootFiles();

  /** The files the file imports (the graph's edges out of it). */
  @NotNull
  Set<VirtualFile> getOutFiles(@NotNull VirtualFile file);

  /** The file a module name in the containing file stands for, or null when none. */
  @Nullable
  VirtualFile resolveFile(@NotNull String moduleName, @NotNull VirtualFile containingFile);

  /** Whether the file belongs to the files the structure covers (e.g. its config's include patterns). */
  boolean includesInPattern(@NotNull VirtualFile file);
}
