// Stand-in for the host: the editable roots of a module.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

public interface ModifiableRootModel {
  VirtualFile[] getContentRoots();

  void addContentEntry(VirtualFile root);

  /** Applies the edits to the module (nothing to apply here). */
  default void commit() {
  }
}
