// Stand-in for the host: reparses files after a setting that changes how they parse; this host keeps no parsed trees.
package com.intellij.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public final class FileContentUtil {
  private FileContentUtil() {
  }

  public static void reparseFiles(@NotNull Project project, @NotNull Collection<? extends VirtualFile> files, boolean includeOpenFiles) {
  }
}
