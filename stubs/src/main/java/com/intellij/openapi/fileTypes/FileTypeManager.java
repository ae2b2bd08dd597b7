// Stand-in for the host: file types by extension, from the types the descriptor registers.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

public class FileTypeManager extends FileTypeRegistry {
  private static final FileTypeManager ourInstance = new FileTypeManager();

  public static @NotNull FileTypeManager getInstance() {
    return ourInstance;
  }
}
