// Stand-in for the host: reads the text of a file.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public final class LoadTextUtil {
  private LoadTextUtil() {
  }

  /** At most the first maxLength characters of the file's text; the stand-in's files hold none on disk. */
  public static @NotNull CharSequence loadText(@NotNull VirtualFile file, int maxLength) {
    return "";
  }

  /** The whole text of the file. */
  public static @NotNull CharSequence loadText(@NotNull VirtualFile file) {
    return loadText(file, Integer.MAX_VALUE);
  }
}
