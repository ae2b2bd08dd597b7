// Stand-in for the host: tells which files belong to a project's content.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public interface ProjectFileIndex {
  boolean isInContent(@NotNull VirtualFile file);

  default boolean isInSourceContent(@NotNull VirtualFile file) {
    return isInContent(file);
  }

  default @org.jetbrains.annotations.Nullable com.intellij.openapi.module.Module getModuleForFile(@NotNull VirtualFile file) {
    return null;
  }
}
