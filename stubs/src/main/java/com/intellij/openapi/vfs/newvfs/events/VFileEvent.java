// Stand-in for the host: a file system change.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class VFileEvent {
  public abstract VirtualFile getFile();

  /** The path the change concerns: the file's own path here. */
  public String getPath() {
    VirtualFile file = getFile();
    return file == null ? "" : file.getPath();
  }

  /** The file system the change happened in. */
  public com.intellij.openapi.vfs.VirtualFileSystem getFileSystem() {
    return getFile().getFileSystem();
  }

  /** Who asked for the change; null when the file system itself noticed it. */
  public Object getRequestor() {
    return null;
  }
}
