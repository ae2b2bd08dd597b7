// Stand-in for the host: how files are presented (here no background colour).
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Color;

public final class VfsPresentationUtil {
  public static @Nullable Color getFileBackgroundColor(@NotNull Project project, @NotNull VirtualFile file) {
    return null;
  }
}
