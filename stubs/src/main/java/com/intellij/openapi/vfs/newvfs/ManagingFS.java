// Stand-in for the host: the manager of the virtual file systems' roots (no roots are kept here).
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class ManagingFS {
  private static final ManagingFS INSTANCE = new ManagingFS();

  public static @NotNull ManagingFS getInstance() {
    return INSTANCE;
  }

  /** The roots of the file system known so far. */
  public VirtualFile @NotNull [] getRoots(@NotNull LocalFileSystem fileSystem) {
    return VirtualFile.EMPTY_ARRAY;
  }

  /** The roots of the local file system (none kept here). */
  public VirtualFile @NotNull [] getLocalRoots() {
    return VirtualFile.EMPTY_ARRAY;
  }

  /** Counts changes of the file systems' structure (files created, deleted, moved): none here. */
  public long getStructureModificationCount() {
    return 0;
  }
}
