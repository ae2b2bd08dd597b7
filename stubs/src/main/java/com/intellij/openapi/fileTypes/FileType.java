// Stand-in for the host: a file type.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

public interface FileType {
  FileType[] EMPTY_ARRAY = new FileType[0];

  @NotNull String getName();

  default @NotNull String getDisplayName() {
    return getName();
  }

  default @NotNull String getDescription() {
    return getName();
  }

  default @NotNull String getDefaultExtension() {
    return "";
  }

  default @org.jetbrains.annotations.Nullable javax.swing.Icon getIcon() {
    return null;
  }

  default boolean isBinary() {
    return false;
  }

  default boolean isReadOnly() {
    return false;
  }

  /** The charset the file type fixes for a file, or null to let the content decide. */
  default @org.jetbrains.annotations.Nullable String getCharset(@NotNull com.intellij.openapi.vfs.VirtualFile file, byte @NotNull [] content) {
    return null;
  }
}
