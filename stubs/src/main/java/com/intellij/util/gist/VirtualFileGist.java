// Stand-in for the host: data computed from a file's content and cached with it.
package com.intellij.util.gist;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface VirtualFileGist<Data> {
  @Nullable Data getFileData(@Nullable Project project, @NotNull VirtualFile file);

  @FunctionalInterface
  interface GistCalculator<Data> {
    @Nullable Data calcData(@Nullable Project project, @NotNull VirtualFile file);
  }
}
