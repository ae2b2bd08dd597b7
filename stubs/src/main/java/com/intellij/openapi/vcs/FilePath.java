// Stand-in for the host: a path in the version-controlled tree.
package com.intellij.openapi.vcs;

import com.intellij.openapi.vfs.VirtualFile;

public interface FilePath {
  VirtualFile getVirtualFile();

  String getPath();
}
