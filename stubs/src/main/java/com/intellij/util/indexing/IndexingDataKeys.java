// Stand-in for the host: keys under which the indexer leaves data on the files it builds.
package com.intellij.util.indexing;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

public final class IndexingDataKeys {
  public static final Key<VirtualFile> VIRTUAL_FILE = Key.create("Context virtual file");

  private IndexingDataKeys() {
  }
}
