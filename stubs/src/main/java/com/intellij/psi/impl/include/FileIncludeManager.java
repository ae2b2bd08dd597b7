// Stand-in for the host: which files include a file (e.g. HTML pages naming a script); no include index is kept here.
package com.intellij.psi.impl.include;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class FileIncludeManager {
  private static final FileIncludeManager INSTANCE = new FileIncludeManager();

  public static @NotNull FileIncludeManager getManager(@NotNull Project project) {
    return INSTANCE;
  }

  public VirtualFile @NotNull [] getIncludingFiles(@NotNull VirtualFile file, boolean compileTimeOnly) {
    return VirtualFile.EMPTY_ARRAY;
  }

  /** The files the file includes (e.g. the files its reference comments name); none, as no include index is kept here. */
  public VirtualFile @NotNull [] getIncludedFiles(@NotNull VirtualFile file, boolean compileTimeOnly, boolean recursively) {
    return VirtualFile.EMPTY_ARRAY;
  }
}
