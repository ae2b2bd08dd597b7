// Stand-in for the host: the file system of entries inside jar archives.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JarFileSystem extends VirtualFileSystem {
  public static final String PROTOCOL = "jar";
  /** Separates the archive's path from the entry's path inside it. */
  public static final String JAR_SEPARATOR = "!/";

  private static final JarFileSystem INSTANCE = new JarFileSystem() {
    @Override
    public @NotNull String getProtocol() {
      return PROTOCOL;
    }

    @Override
    public @Nullable VirtualFile getLocalByEntry(@NotNull VirtualFile entry) {
      return null;
    }
  };

  public static @NotNull JarFileSystem getInstance() {
    return INSTANCE;
  }

  /** The entry at "archive path!/entry path" (no archives are opened here: none). */
  public @Nullable VirtualFile findLocalVirtualFileByPath(@NotNull String path) {
    return null;
  }

  /** The archive file on the local file system that holds the entry. */
  public abstract @Nullable VirtualFile getLocalByEntry(@NotNull VirtualFile entry);
}
