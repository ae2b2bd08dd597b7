// Stand-in for the host: a file was copied.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class VFileCopyEvent extends VFileEvent {
  public abstract VirtualFile getNewParent();

  public abstract String getNewChildName();

  /** The path of the copy to be made. */
  @Override
  public String getPath() {
    return getNewParent().getPath() + "/" + getNewChildName();
  }

  @Override
  public com.intellij.openapi.vfs.VirtualFileSystem getFileSystem() {
    return getNewParent().getFileSystem();
  }
}
