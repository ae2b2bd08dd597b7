// Stand-in for the host: file system internals; no file system here to refresh.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public final class VfsImplUtil {
  private VfsImplUtil() {
  }

  public static void forceSyncRefresh(@NotNull VirtualFile file) {
  }
}
