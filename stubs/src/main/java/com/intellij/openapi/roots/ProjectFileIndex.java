// Stand-in for the host: tells which files belong to a project's content.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public interface ProjectFileIndex extends FileIndex {
  /** The per-project lookup of the index. */
  Service SERVICE = new Service();

  final class Service {
    public @NotNull ProjectFileIndex getInstance(@NotNull com.intellij.openapi.project.Project project) {
      return ProjectFileIndex.getInstance(project);
    }
  }

  boolean isInContent(@NotNull VirtualFile file);

  /** Hands the directory and the files below it that are project content to the iterator, until it answers false. */
  default boolean iterateContentUnderDirectory(@NotNull VirtualFile dir, @NotNull ContentIterator iterator) {
    if (!isInContent(dir)) return true;
    if (!iterator.processFile(dir)) return false;
    for (VirtualFile child : dir.getChildren()) {
      if (!iterateContentUnderDirectory(child, iterator)) return false;
    }
    return true;
  }

  default boolean isInSourceContent(@NotNull VirtualFile file) {
    return isInContent(file);
  }

  /** The module of the file; the flag tells whether files of ignored folders count (no module here either way). */
  default @org.jetbrains.annotations.Nullable com.intellij.openapi.module.Module getModuleForFile(@NotNull VirtualFile file, boolean honorExclusion) {
    return getModuleForFile(file);
  }

  default @org.jetbrains.annotations.Nullable com.intellij.openapi.module.Module getModuleForFile(@NotNull VirtualFile file) {
    return null;
  }

  /** The content root holding the file; none here. */
  default @org.jetbrains.annotations.Nullable VirtualFile getContentRootForFile(@NotNull VirtualFile file, boolean honorExclusion) {
    return null;
  }

  /** The dependencies through which the file is in the project (none here). */
  default @NotNull java.util.List<OrderEntry> getOrderEntriesForFile(@NotNull VirtualFile file) {
    return java.util.Collections.emptyList();
  }

  default boolean isInLibrary(@NotNull VirtualFile file) {
    return false;
  }

  default boolean isExcluded(@NotNull VirtualFile file) {
    return false;
  }

  /** The project's index, as its root manager holds it. */
  static @NotNull ProjectFileIndex getInstance(@NotNull com.intellij.openapi.project.Project project) {
    return ProjectRootManager.getInstance(project).getFileIndex();
  }

  default boolean isInSource(@NotNull VirtualFile file) {
    return false;
  }

  default boolean isInLibrarySource(@NotNull VirtualFile file) {
    return false;
  }

  default boolean isInLibraryClasses(@NotNull VirtualFile file) {
    return false;
  }

  default @org.jetbrains.annotations.Nullable VirtualFile getSourceRootForFile(@NotNull VirtualFile file) {
    return null;
  }

  default @org.jetbrains.annotations.Nullable VirtualFile getContentRootForFile(@NotNull VirtualFile file) {
    return null;
  }

  default @org.jetbrains.annotations.Nullable VirtualFile getClassRootForFile(@NotNull VirtualFile file) {
    return null;
  }
}
