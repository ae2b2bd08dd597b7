// Stand-in for the host: a move of a file to another directory.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VirtualFileMoveEvent extends VirtualFileEvent {
  private final VirtualFile myOldParent;
  private final VirtualFile myNewParent;

  public VirtualFileMoveEvent(@Nullable Object requestor, @NotNull VirtualFile file, @NotNull VirtualFile oldParent, @NotNull VirtualFile newParent) {
    super(requestor, file, file.getName(), file.getParent());
    myOldParent = oldParent;
    myNewParent = newParent;
  }

  public @NotNull VirtualFile getOldParent() {
    return myOldParent;
  }

  public @NotNull VirtualFile getNewParent() {
    return myNewParent;
  }
}
