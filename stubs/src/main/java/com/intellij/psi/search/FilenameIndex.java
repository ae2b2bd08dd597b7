// Stand-in for the host: finds the project's files by name, walking its content roots on disk at each call (no index is kept).
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public final class FilenameIndex {
  private FilenameIndex() {
  }

  /** The PSI of the files (not folders) of that name in the scope. */
  public static PsiFile @NotNull [] getFilesByName(@NotNull Project project, @NotNull String name, @NotNull GlobalSearchScope scope) {
    com.intellij.psi.PsiManager manager = com.intellij.psi.PsiManager.getInstance(project);
    return getVirtualFilesByName(project, name, scope).stream().map(manager::findFile).filter(java.util.Objects::nonNull)
      .toArray(PsiFile[]::new);
  }

  /** The files and folders of that name in the scope, under the project's content roots. */
  public static @NotNull java.util.Collection<com.intellij.openapi.vfs.VirtualFile> getVirtualFilesByName(@NotNull Project project, @NotNull String name,
                                                                                                      @NotNull GlobalSearchScope scope) {
    return filesUnderContentRoots(project, scope, file -> file.getName().equals(name));
  }

  /** The files and folders under the project's content roots that lie in the scope and that the filter takes. */
  static @NotNull java.util.Set<com.intellij.openapi.vfs.VirtualFile> filesUnderContentRoots(@NotNull Project project, @NotNull GlobalSearchScope scope,
                                                                                          @NotNull java.util.function.Predicate<com.intellij.openapi.vfs.VirtualFile> filter) {
    java.util.Set<com.intellij.openapi.vfs.VirtualFile> found = new java.util.LinkedHashSet<>();
    for (com.intellij.openapi.vfs.VirtualFile root : com.intellij.openapi.roots.ProjectRootManager.getInstance(project).getContentRoots()) {
      com.intellij.openapi.vfs.VfsUtilCore.iterateChildrenRecursively(root, null, file -> {
        if (filter.test(file) && scope.contains(file)) found.add(file);
        return true;
      });
    }
    return found;
  }

  /** Hands the files of that name in the scope (folders too when asked for) to the processor until it says stop. */
  public static boolean processFilesByName(@NotNull String name, boolean directories,
                                           @NotNull com.intellij.util.Processor<? super com.intellij.psi.PsiFileSystemItem> processor,
                                           @NotNull GlobalSearchScope scope, @NotNull Project project,
                                           @org.jetbrains.annotations.Nullable com.intellij.util.indexing.IdFilter idFilter) {
    com.intellij.psi.PsiManager manager = com.intellij.psi.PsiManager.getInstance(project);
    for (com.intellij.openapi.vfs.VirtualFile file : getVirtualFilesByName(project, name, scope)) {
      if (file.isDirectory() && !directories) continue;
      com.intellij.psi.PsiFileSystemItem item = file.isDirectory() ? manager.findDirectory(file) : manager.findFile(file);
      if (item != null && !processor.process(item)) return false;
    }
    return true;
  }
}
