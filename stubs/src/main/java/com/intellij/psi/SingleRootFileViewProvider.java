// Stand-in for the host: the view of a file in one language; only its size check is called.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public final class SingleRootFileViewProvider {
  private SingleRootFileViewProvider() {
  }

  public static boolean fileSizeIsGreaterThan(@NotNull VirtualFile file, long maxBytes) {
    return file.getLength() > maxBytes;
  }
}
