// Stand-in for the host: a library dependency of a module.
package com.intellij.openapi.roots;

import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.vfs.VirtualFile;

public interface LibraryOrderEntry extends ExportableOrderEntry {
  VirtualFile[] getFiles(OrderRootType type);

  Library getLibrary();
}
