package com.intellij.lang.javascript.config;

import com.intellij.lang.javascript.frameworks.modules.JSPathResolution;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/** Resolves a module path written in a file element by element, keeping the chain of files it passes. */
public interface JSDirectFileReferenceResolver {
  @NotNull
  JSPathResolution resolveDirectFile(@NotNull String moduleName, @NotNull VirtualFile contextFile);

  /** A name starting with "./" or "../" (or just "." or ".."), or an absolute path, names a file rather than a package. */
  default boolean isExternalModuleNameRelative(@NotNull String moduleName) {
    return moduleName.equals(".") || moduleName.equals("..") || moduleName.startsWith("./") || moduleName.startsWith("../") ||
           com.intellij.openapi.util.io.FileUtil.isAbsolute(moduleName);
  }
}
