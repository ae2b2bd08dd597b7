/*
 * Immutable holder of a resolved Node.js module's main file and kind, and optionally the root it
 * was found under. The values are set once in a constructor and only read afterwards.
 */
package com.intellij.javascript.nodejs;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A Node.js module found by resolve: its main file, the root it was found under, and where. */
public final class ResolvedModuleInfo {
  private final @Nullable VirtualFile myModuleSourceRoot;
  private final @NotNull VirtualFile myModuleMainFile;
  private final @NotNull ModuleType myType;

  public ResolvedModuleInfo(@Nullable VirtualFile moduleSourceRoot, @NotNull VirtualFile moduleMainFile, @NotNull ModuleType type) {
    myModuleSourceRoot = moduleSourceRoot;
    myModuleMainFile = moduleMainFile;
    myType = type;
  }

  /**
   * For a module found without a known source root; getModuleSourceRoot then returns null.
   */
  public ResolvedModuleInfo(@NotNull VirtualFile moduleMainFile, @NotNull ModuleType type) {
    this(null, moduleMainFile, type);
  }

  public @Nullable VirtualFile getModuleSourceRoot() {
    return myModuleSourceRoot;
  }

  public @NotNull VirtualFile getModuleMainFile() {
    return myModuleMainFile;
  }

  public @NotNull ModuleType getType() {
    return myType;
  }
}
