// Stand-in for the host: which files belong to a module (none here).
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class ModuleFileIndex {
  public boolean isInContent(@NotNull VirtualFile file) {
    return false;
  }
}
