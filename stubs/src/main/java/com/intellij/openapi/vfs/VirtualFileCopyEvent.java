// Stand-in for the host: a copy of a file in the virtual file system (the event's file is the copy).
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VirtualFileCopyEvent extends VirtualFileEvent {
  public VirtualFileCopyEvent(@Nullable Object requestor, @NotNull VirtualFile copy, @NotNull String fileName, @Nullable VirtualFile parent) {
    super(requestor, copy, fileName, parent);
  }
}
