// Stand-in for the host: properties a file in the virtual file system may have.
package com.intellij.openapi.vfs;

public enum VFileProperty {
  SYMLINK
}
