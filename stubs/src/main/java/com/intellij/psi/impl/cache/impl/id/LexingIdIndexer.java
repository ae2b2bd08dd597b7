// Stand-in for the host: a word indexer that lexes the file.
package com.intellij.psi.impl.cache.impl.id;

import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileContent;

public interface LexingIdIndexer extends DataIndexer<IdIndexEntry, Integer, FileContent> {
  int getVersion();
}
