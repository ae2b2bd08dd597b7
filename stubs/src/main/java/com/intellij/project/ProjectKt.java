// Stand-in for the host: project store helpers (no store directory here).
package com.intellij.project;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

public final class ProjectKt {
  public static @Nullable VirtualFile getProjectStoreDirectory(@Nullable VirtualFile baseDir) {
    return null;
  }
}
