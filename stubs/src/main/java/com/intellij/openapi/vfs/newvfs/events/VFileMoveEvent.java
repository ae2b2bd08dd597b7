// Stand-in for the host: a file was moved.
package com.intellij.openapi.vfs.newvfs.events;

public abstract class VFileMoveEvent extends VFileEvent {
  public abstract com.intellij.openapi.vfs.VirtualFile getOldParent();

  public abstract com.intellij.openapi.vfs.VirtualFile getNewParent();

  /** The path the file had before the move. */
  public String getOldPath() {
    return getOldParent().getPath() + "/" + getFile().getName();
  }
}
