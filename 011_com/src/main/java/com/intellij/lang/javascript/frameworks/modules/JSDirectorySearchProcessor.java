package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** How a directory imported as a module is resolved to its entry file. */
public interface JSDirectorySearchProcessor {
  /** The entry file of the module directory, or null when it has none. */
  @Nullable
  VirtualFile loadDirectory(@NotNull VirtualFile directory);
}
