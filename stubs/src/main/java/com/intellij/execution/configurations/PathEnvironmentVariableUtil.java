// Stand-in for the host: finds executables on the PATH environment variable.
package com.intellij.execution.configurations;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

public final class PathEnvironmentVariableUtil {
  private PathEnvironmentVariableUtil() {
  }

  /** The first executable file of that name in a PATH directory, or null. */
  public static @Nullable File findInPath(@NotNull String fileBaseName) {
    return findInPath(fileBaseName, null);
  }

  /** As above, in the given PATH value, or the process's own when it is null. */
  public static @Nullable File findInPath(@NotNull String fileBaseName, @Nullable String pathValue) {
    String path = pathValue != null ? pathValue : System.getenv("PATH");
    if (path == null) return null;
    for (String dir : path.split(File.pathSeparator)) {
      if (dir.isEmpty()) continue;
      File file = new File(dir, fileBaseName);
      if (file.isFile() && file.canExecute()) return file;
    }
    return null;
  }
}
