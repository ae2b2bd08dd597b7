// Stand-in for the host: a virtual file system.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class VirtualFileSystem {
  public abstract @NotNull String getProtocol();

  public boolean isCaseSensitive() {
    return true;
  }

  public @Nullable VirtualFile findFileByPath(@NotNull String path) {
    return null;
  }

  public @Nullable VirtualFile refreshAndFindFileByPath(@NotNull String path) {
    return findFileByPath(path);
  }

  /** The file's path in the local file system, or null if it has none. */
  public @Nullable java.nio.file.Path getNioPath(@NotNull VirtualFile file) {
    return null;
  }
}
