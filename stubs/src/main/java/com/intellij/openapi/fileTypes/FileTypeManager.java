// Stand-in for the host: file types by extension, from the types the descriptor registers.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

public class FileTypeManager extends FileTypeRegistry {
  private static final FileTypeManager ourInstance = new FileTypeManager();

  public static @NotNull FileTypeManager getInstance() {
    return ourInstance;
  }

  /** The registered type whose default extension this is, else the registry's type of a file of that extension. */
  public @NotNull FileType getFileTypeByExtension(@NotNull String extension) {
    for (FileType type : getRegisteredFileTypes()) {
      if (type.getDefaultExtension().equalsIgnoreCase(extension)) return type;
    }
    return super.getFileTypeByExtension(extension);
  }
}
