// Stand-in for the host: a directory of a web application as the server sees it.
package com.intellij.psi.jsp;

import com.intellij.openapi.vfs.VirtualFile;

public interface WebDirectoryElement {
  VirtualFile getOriginalVirtualFile();
}
