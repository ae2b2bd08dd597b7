// Stand-in for the host: finds the console attached to an editor file (none here).
package com.intellij.database.console;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class JdbcConsoleProvider {
  public static @Nullable JdbcConsole getAttachedConsole(@NotNull Project project, @Nullable VirtualFile file) {
    return null;
  }
}
