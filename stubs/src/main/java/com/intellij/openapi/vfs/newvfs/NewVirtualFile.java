// Stand-in for the host: a virtual file of the host's own file system, which it can mark for re-reading.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class NewVirtualFile extends VirtualFile {
  /** Marks the file and everything under it as changed on disk, for the next refresh to read again. */
  public void markDirtyRecursively() {
  }
}
