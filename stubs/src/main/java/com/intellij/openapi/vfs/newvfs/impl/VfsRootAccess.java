// Stand-in for the host: the roots tests may read outside the project (no access check is made here).
package com.intellij.openapi.vfs.newvfs.impl;

import org.jetbrains.annotations.NotNull;

public final class VfsRootAccess {
  private VfsRootAccess() {
  }

  public static void allowRootAccess(String @NotNull ... roots) {
  }
}
