// Stand-in for the host: project store helpers.
package com.intellij.project;

import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;

public final class ProjectKt {
  /** The store of a project opened over a directory: its ".idea" folder, made as the host makes it when missing. */
  public static @Nullable VirtualFile getProjectStoreDirectory(@Nullable VirtualFile baseDir) {
    if (baseDir == null || !baseDir.isDirectory()) return null;
    VirtualFile store = baseDir.findChild(".idea");
    if (store != null) return store;
    try {
      return VfsUtil.createDirectories(baseDir.getPath() + "/.idea");
    }
    catch (IOException e) {
      return null;
    }
  }
}
