// Stand-in for the host: one include (a path a file names, e.g. an import) as the include index stores it.
package com.intellij.psi.impl.include;

import org.jetbrains.annotations.NotNull;

public class FileIncludeInfo {
  public static final FileIncludeInfo[] EMPTY = new FileIncludeInfo[0];

  public final String fileName;
  public final String path;
  public final int offset;
  public final boolean runtimeOnly;

  public FileIncludeInfo(@NotNull String fileName, @NotNull String path, int offset, boolean runtimeOnly) {
    this.fileName = fileName;
    this.path = path;
    this.offset = offset;
    this.runtimeOnly = runtimeOnly;
  }
}
