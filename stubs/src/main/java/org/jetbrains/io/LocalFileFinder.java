// Stand-in for the host: finds a local file by its path.
package org.jetbrains.io;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LocalFileFinder {
  private LocalFileFinder() {
  }

  public static @Nullable VirtualFile findFile(@NotNull String path) {
    return LocalFileSystem.getInstance().findFileByPath(path);
  }

  /** False only for a Windows path whose drive ("C:") does not exist; every other path passes. */
  public static boolean windowsDriveExists(@NotNull String path) {
    if (!com.intellij.openapi.util.SystemInfo.isWindows || path.length() < 2 || path.charAt(1) != ':' || !Character.isLetter(path.charAt(0))) {
      return true;
    }
    return new java.io.File(path.substring(0, 2) + "/").exists();
  }
}
