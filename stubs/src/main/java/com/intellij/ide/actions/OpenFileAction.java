// Stand-in for the host: opens a file in an editor (no editors here).
package com.intellij.ide.actions;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public final class OpenFileAction {
  private OpenFileAction() {
  }

  public static void openFile(@NotNull VirtualFile file, @NotNull Project project) {
  }
}
