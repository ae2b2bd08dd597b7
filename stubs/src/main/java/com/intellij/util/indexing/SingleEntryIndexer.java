// Stand-in for the host: an indexer that keeps one value per file.
package com.intellij.util.indexing;

import java.util.Collections;
import java.util.Map;

public abstract class SingleEntryIndexer<V> {
  private final boolean myAcceptNullValues;

  protected SingleEntryIndexer(boolean acceptNullValues) {
    myAcceptNullValues = acceptNullValues;
  }

  protected abstract @org.jetbrains.annotations.Nullable V computeValue(@org.jetbrains.annotations.NotNull FileContent inputData);

  /** What the host stores for the file: its one value under key 0, nothing for a null value unless accepted. */
  public final @org.jetbrains.annotations.NotNull Map<Integer, V> map(@org.jetbrains.annotations.NotNull FileContent inputData) {
    V value = computeValue(inputData);
    if (value == null && !myAcceptNullValues) return Collections.emptyMap();
    return Collections.singletonMap(0, value);
  }
}
