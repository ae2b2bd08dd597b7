// Stand-in for the host: a file was moved.
package com.intellij.openapi.vfs.newvfs.events;

public abstract class VFileMoveEvent extends VFileEvent {
  public abstract com.intellij.openapi.vfs.VirtualFile getOldParent();

  public abstract com.intellij.openapi.vfs.VirtualFile getNewParent();
}
