// Stand-in for the host: a file-based index with one value per file (extension point com.intellij.fileBasedIndex).
package com.intellij.util.indexing;

public abstract class SingleEntryFileBasedIndexExtension<V> {
  public abstract @org.jetbrains.annotations.NotNull SingleEntryIndexer<V> getIndexer();

  public abstract @org.jetbrains.annotations.NotNull FileBasedIndex.InputFilter getInputFilter();

  public abstract @org.jetbrains.annotations.NotNull ID<Integer, V> getName();

  public abstract @org.jetbrains.annotations.NotNull com.intellij.util.io.DataExternalizer<V> getValueExternalizer();

  public abstract int getVersion();
}
