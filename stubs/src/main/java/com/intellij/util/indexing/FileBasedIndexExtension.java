// Stand-in for the host: a file-based index (extension point com.intellij.fileBasedIndex).
package com.intellij.util.indexing;

import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.KeyDescriptor;

import org.jetbrains.annotations.NotNull;

public abstract class FileBasedIndexExtension<K, V> {
  public abstract @NotNull ID<K, V> getName();

  public abstract @NotNull DataIndexer<K, V, FileContent> getIndexer();

  public abstract @NotNull KeyDescriptor<K> getKeyDescriptor();

  public abstract @NotNull DataExternalizer<V> getValueExternalizer();

  public abstract int getVersion();

  public abstract @NotNull FileBasedIndex.InputFilter getInputFilter();

  public abstract boolean dependsOnFileContent();

  /** File types whose files are indexed whatever their size; none by default. */
  public @NotNull java.util.Collection<com.intellij.openapi.fileTypes.FileType> getFileTypesWithSizeLimitNotApplicable() {
    return java.util.Collections.emptyList();
  }
}
