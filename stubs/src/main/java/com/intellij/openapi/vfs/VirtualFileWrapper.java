// Stand-in for the host: a file picked in a save dialog, which may not exist yet.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.Nullable;

import java.io.File;

public class VirtualFileWrapper {
  private final File myFile;

  public VirtualFileWrapper(File file) {
    myFile = file;
  }

  public File getFile() {
    return myFile;
  }

  /** No virtual file system here. */
  public @Nullable VirtualFile getVirtualFile(boolean createIfNotExist) {
    return null;
  }
}
