// Stand-in for the host: a set of files to search in.
package com.intellij.psi.search;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public abstract class SearchScope {
  public boolean contains(@NotNull VirtualFile file) {
    return true;
  }

  public @NotNull String getDisplayName() {
    return "scope";
  }
}
