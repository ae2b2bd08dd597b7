// Stand-in for the host: the file system of entries inside jar archives.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JarFileSystem extends VirtualFileSystem {
  public static final String PROTOCOL = "jar";

  /** The archive file on the local file system that holds the entry. */
  public abstract @Nullable VirtualFile getLocalByEntry(@NotNull VirtualFile entry);
}
