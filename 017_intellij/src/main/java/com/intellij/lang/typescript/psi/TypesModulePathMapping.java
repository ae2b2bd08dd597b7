package com.intellij.lang.typescript.psi;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where the type definitions of a module lie in a node_modules folder: its package folder under @types.
 */
public final class TypesModulePathMapping {
  private TypesModulePathMapping() {
  }

  /** The folder node_modules/@types/moduleName, or null when there is no such folder. */
  @Nullable
  public static VirtualFile findInNodeModules(@NotNull VirtualFile nodeModules, @NotNull String moduleName) {
    VirtualFile module = nodeModules.findFileByRelativePath("@types/" + moduleName);
    return module != null && module.isDirectory() ? module : null;
  }
}
