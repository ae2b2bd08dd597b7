// Stand-in for the host: a file was created.
package com.intellij.openapi.vfs.newvfs.events;

public abstract class VFileCreateEvent extends VFileEvent {
  /** The name of the file to be created. */
  public abstract String getChildName();

  /** The directory the file is created in. */
  public abstract com.intellij.openapi.vfs.VirtualFile getParent();

  /** The path of the file to be created. */
  @Override
  public String getPath() {
    return getParent().getPath() + "/" + getChildName();
  }

  @Override
  public com.intellij.openapi.vfs.VirtualFileSystem getFileSystem() {
    return getParent().getFileSystem();
  }
}
