// Stand-in for the host: a word indexer that would read a prebuilt index first; here it always maps the file itself.
package com.intellij.index;

import com.intellij.psi.impl.cache.impl.id.IdIndexEntry;
import com.intellij.psi.impl.cache.impl.id.LexingIdIndexer;
import com.intellij.util.indexing.FileContent;

import java.io.File;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class PrebuiltIndexAwareIdIndexer implements LexingIdIndexer {
  @Override
  public final @NotNull Map<IdIndexEntry, Integer> map(@NotNull FileContent inputData) {
    return idIndexMap(inputData);
  }

  protected abstract @NotNull Map<IdIndexEntry, Integer> idIndexMap(@NotNull FileContent inputData);

  protected abstract @NotNull String getDirName();

  protected abstract @NotNull File indexRoot();
}
