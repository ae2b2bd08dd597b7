// Stand-in for the host: size limits of the file system cache.
package com.intellij.openapi.vfs;

public final class PersistentFSConstants {
  private PersistentFSConstants() {
  }

  /** The size above which files get no code insight: no limit here. */
  public static int getMaxIntellisenseFileSize() {
    return Integer.MAX_VALUE;
  }
}
