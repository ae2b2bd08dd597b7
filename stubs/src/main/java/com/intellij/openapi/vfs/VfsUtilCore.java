// Stand-in for the host: file-system helpers.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VfsUtilCore {
  public static @Nullable VirtualFile findRelativeFile(@NotNull String uri, @Nullable VirtualFile base) {
    return base == null ? null : base.findFileByRelativePath(uri);
  }

  public static boolean isAncestor(@NotNull VirtualFile ancestor, @NotNull VirtualFile file, boolean strict) {
    for (VirtualFile f = strict ? file.getParent() : file; f != null; f = f.getParent()) {
      if (f.equals(ancestor)) return true;
    }
    return false;
  }

  public static @NotNull String pathToUrl(@NotNull String path) {
    return "file://" + path;
  }

  public static @NotNull String loadText(@NotNull VirtualFile file) throws java.io.IOException {
    throw new java.io.IOException("no file contents here: " + file.getPath());
  }
}
