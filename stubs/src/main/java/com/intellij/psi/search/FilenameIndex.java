// Stand-in for the host: finds files by name through the index; no index is kept here.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public final class FilenameIndex {
  private FilenameIndex() {
  }

  public static PsiFile @NotNull [] getFilesByName(@NotNull Project project, @NotNull String name, @NotNull GlobalSearchScope scope) {
    return new PsiFile[0];
  }

  public static @NotNull java.util.Collection<com.intellij.openapi.vfs.VirtualFile> getVirtualFilesByName(@NotNull Project project, @NotNull String name,
                                                                                                      @NotNull GlobalSearchScope scope) {
    return java.util.Collections.emptyList();
  }

  /** Hands the files (or folders) of that name in the scope to the processor until it says stop; no index here finds any. */
  public static boolean processFilesByName(@NotNull String name, boolean directories,
                                           @NotNull com.intellij.util.Processor<? super com.intellij.psi.PsiFileSystemItem> processor,
                                           @NotNull GlobalSearchScope scope, @NotNull Project project,
                                           @org.jetbrains.annotations.Nullable com.intellij.util.indexing.IdFilter idFilter) {
    return true;
  }
}
