// Stand-in for the host: the type of a file no registered file type claims.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

public final class UnknownFileType implements FileType {
  public static final UnknownFileType INSTANCE = new UnknownFileType();

  private UnknownFileType() {
  }

  @Override
  public @NotNull String getName() {
    return "UNKNOWN";
  }
}
