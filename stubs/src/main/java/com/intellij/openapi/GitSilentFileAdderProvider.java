// Stand-in for the host: makes the adder of new files to version control for a project.
package com.intellij.openapi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public final class GitSilentFileAdderProvider {
  private GitSilentFileAdderProvider() {
  }

  public static @NotNull GitSilentFileAdder create(@NotNull Project project) {
    return new GitSilentFileAdder() {
      @Override
      public void markFileForAdding(@NotNull VirtualFile file) {
      }

      @Override
      public void finish() {
      }
    };
  }
}
