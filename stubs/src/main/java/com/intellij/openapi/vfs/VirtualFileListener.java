// Stand-in for the host: told of changes in the virtual file system.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;

/**
 * Unlike the platform's listener, this stub has no beforeFileDeletion callback.
 */
public interface VirtualFileListener {
  default void propertyChanged(@NotNull VirtualFilePropertyEvent event) {
  }

  default void beforeContentsChange(@NotNull VirtualFileEvent event) {
  }

  default void contentsChanged(@NotNull VirtualFileEvent event) {
  }

  default void fileCreated(@NotNull VirtualFileEvent event) {
  }

  default void fileDeleted(@NotNull VirtualFileEvent event) {
  }

  default void fileMoved(@NotNull VirtualFileMoveEvent event) {
  }

  default void beforePropertyChange(@NotNull VirtualFilePropertyEvent event) {
  }

  default void beforeFileMovement(@NotNull VirtualFileMoveEvent event) {
  }

  default void fileCopied(@NotNull VirtualFileCopyEvent event) {
  }
}
