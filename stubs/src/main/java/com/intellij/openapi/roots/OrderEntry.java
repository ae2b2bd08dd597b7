// Stand-in for the host: a dependency of a module.
package com.intellij.openapi.roots;

public interface OrderEntry {
  default @org.jetbrains.annotations.NotNull String getPresentableName() {
    return "";
  }

  /** The roots of the given type that the dependency brings; none here. */
  default com.intellij.openapi.vfs.VirtualFile @org.jetbrains.annotations.NotNull [] getFiles(@org.jetbrains.annotations.NotNull OrderRootType type) {
    return com.intellij.openapi.vfs.VirtualFile.EMPTY_ARRAY;
  }
}
