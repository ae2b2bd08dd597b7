// Stand-in for the host: visits the files of a folder tree.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;

public abstract class VirtualFileVisitor<T> {
  /** Options of a visit. */
  public static class Option {
  }

  public static final Option SKIP_ROOT = new Option();

  private final boolean mySkipRoot;

  protected VirtualFileVisitor(Option @NotNull ... options) {
    mySkipRoot = java.util.Arrays.asList(options).contains(SKIP_ROOT);
  }

  /** Whether the folder the visit starts at is itself left out. */
  public boolean skipsRoot() {
    return mySkipRoot;
  }

  /** Called for each file; false means: do not enter this folder. */
  public boolean visitFile(@NotNull VirtualFile file) {
    return true;
  }
}
