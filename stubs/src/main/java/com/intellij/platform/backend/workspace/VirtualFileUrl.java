// Stand-in for the host: a file URL as the workspace model keeps it.
package com.intellij.platform.backend.workspace;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface VirtualFileUrl {
  @NotNull String getUrl();

  /** The file at the URL, or null if there is none. */
  default @Nullable VirtualFile getVirtualFile() {
    return null;
  }
}
