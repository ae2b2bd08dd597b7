package com.intellij.lang.javascript.index;

import com.intellij.psi.impl.cache.impl.id.IdIndexEntry;
import com.intellij.psi.impl.cache.impl.id.LexingIdIndexer;
import com.intellij.util.indexing.FileContent;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JSIdIndexer implements LexingIdIndexer {
  @Override
  @NotNull
  public final Map<IdIndexEntry, Integer> map(@NotNull final FileContent inputData) {
    return JSIdAndTodoScanner.scanContent(inputData).idMap;
  }

  /**
   * Follows the scanner's version, so a change in scanning also changes this index's version.
   */
  public int getVersion() {
    return JSIdAndTodoScanner.getVersion();
  }
}
