// Stand-in for the host: the common part of the project's and a module's file index.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileFilter;
import org.jetbrains.annotations.NotNull;

public interface FileIndex {
  boolean isInContent(@NotNull VirtualFile file);

  /**
   * Hands the directory and the content files below it to the iterator, until it answers false; a file the filter rejects is
   * skipped with everything below it.
   */
  default boolean iterateContentUnderDirectory(@NotNull VirtualFile dir, @NotNull ContentIterator iterator,
                                               @NotNull VirtualFileFilter customFilter) {
    if (!customFilter.accept(dir) || !isInContent(dir)) return true;
    if (!iterator.processFile(dir)) return false;
    for (VirtualFile child : dir.getChildren()) {
      if (!iterateContentUnderDirectory(child, iterator, customFilter)) return false;
    }
    return true;
  }
}
