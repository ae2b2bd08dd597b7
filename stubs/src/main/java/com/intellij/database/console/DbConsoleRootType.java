// Stand-in for the host: the scratch root of database console files (none here).
package com.intellij.database.console;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.psi.DbDataSource;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class DbConsoleRootType {
  public static boolean isConsoleFile(@Nullable VirtualFile file) {
    return false;
  }

  public static @Nullable DbDataSource getDataSource(@NotNull Project project, @Nullable VirtualFile file) {
    return null;
  }
}
