// Stand-in for the host: the project's compiler output folder (a project service; none is set up here).
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompilerProjectExtension {
  public static CompilerProjectExtension getInstance(@NotNull Project project) {
    return project.getService(CompilerProjectExtension.class);
  }

  public @Nullable VirtualFile getCompilerOutput() {
    return null;
  }
}
