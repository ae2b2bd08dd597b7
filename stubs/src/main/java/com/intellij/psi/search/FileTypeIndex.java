// Stand-in for the host: the index of files by type; nothing is indexed here.
package com.intellij.psi.search;

import com.intellij.openapi.fileTypes.FileType;
import org.jetbrains.annotations.NotNull;

public final class FileTypeIndex {
  private FileTypeIndex() {
  }

  public static boolean containsFileOfType(@NotNull FileType fileType, @NotNull GlobalSearchScope scope) {
    return false;
  }

  public static boolean processFiles(@NotNull FileType fileType, @NotNull com.intellij.util.Processor<? super com.intellij.openapi.vfs.VirtualFile> processor, @NotNull GlobalSearchScope scope) {
    return true;
  }

  /** The files of the type in the scope (none indexed here). */
  public static @NotNull java.util.Collection<com.intellij.openapi.vfs.VirtualFile> getFiles(@NotNull FileType fileType, @NotNull GlobalSearchScope scope) {
    return java.util.Collections.emptyList();
  }
}
