// Stand-in for the host: version-control helpers (no version control here).
package com.intellij.vcsUtil;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public final class VcsFileUtil {
  private VcsFileUtil() {
  }

  public static void addFilesToVcsWithConfirmation(@NotNull Project project, VirtualFile @NotNull ... files) {
  }
}
