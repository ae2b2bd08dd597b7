// Stand-in for the host: the editable roots of a module.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

public interface ModifiableRootModel {
  VirtualFile[] getContentRoots();

  void addContentEntry(VirtualFile root);

  /** The module whose roots these are (none here). */
  default com.intellij.openapi.module.Module getModule() {
    return null;
  }

  /** Applies the edits to the module (nothing to apply here). */
  default void commit() {
  }
}
