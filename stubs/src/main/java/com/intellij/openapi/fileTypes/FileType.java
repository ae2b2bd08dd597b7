// Stand-in for the host: a file type.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

public interface FileType {
  @NotNull String getName();

  default @NotNull String getDescription() {
    return getName();
  }

  default @NotNull String getDefaultExtension() {
    return "";
  }

  default @org.jetbrains.annotations.Nullable javax.swing.Icon getIcon() {
    return null;
  }
}
