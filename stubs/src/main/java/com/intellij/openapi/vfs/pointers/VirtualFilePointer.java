// Stand-in for the host: a lasting reference to a file by its URL.
package com.intellij.openapi.vfs.pointers;

public interface VirtualFilePointer {
  VirtualFilePointer[] EMPTY_ARRAY = new VirtualFilePointer[0];

  default @org.jetbrains.annotations.Nullable com.intellij.openapi.vfs.VirtualFile getFile() {
    return null;
  }
}
