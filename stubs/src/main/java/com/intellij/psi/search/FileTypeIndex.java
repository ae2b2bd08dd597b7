// Stand-in for the host: finds the files of a type, walking the content roots of the scope's project (of every open project
// where the scope names none) on disk at each call (no index is kept).
package com.intellij.psi.search;

import com.intellij.openapi.fileTypes.FileType;
import org.jetbrains.annotations.NotNull;

public final class FileTypeIndex {
  private FileTypeIndex() {
  }

  public static boolean containsFileOfType(@NotNull FileType fileType, @NotNull GlobalSearchScope scope) {
    return !getFiles(fileType, scope).isEmpty();
  }

  /** Hands the files of the type in the scope to the processor until it says stop. */
  public static boolean processFiles(@NotNull FileType fileType, @NotNull com.intellij.util.Processor<? super com.intellij.openapi.vfs.VirtualFile> processor, @NotNull GlobalSearchScope scope) {
    for (com.intellij.openapi.vfs.VirtualFile file : getFiles(fileType, scope)) {
      if (!processor.process(file)) return false;
    }
    return true;
  }

  /** The files (not folders) of the type in the scope. */
  public static @NotNull java.util.Collection<com.intellij.openapi.vfs.VirtualFile> getFiles(@NotNull FileType fileType, @NotNull GlobalSearchScope scope) {
    com.intellij.openapi.project.Project project = scope.getProject();
    java.util.Set<com.intellij.openapi.vfs.VirtualFile> found = new java.util.LinkedHashSet<>();
    for (com.intellij.openapi.project.Project each : project != null ? new com.intellij.openapi.project.Project[]{project}
                                                                      : com.intellij.openapi.project.ProjectManager.getInstance().getOpenProjects()) {
      found.addAll(FilenameIndex.filesUnderContentRoots(each, scope, file -> !file.isDirectory() && file.getFileType() == fileType));
    }
    return found;
  }
}
