// Stand-in for the host: a file-based index of keys without values.
package com.intellij.util.indexing;

import com.intellij.util.io.DataExternalizer;

import org.jetbrains.annotations.NotNull;

public abstract class ScalarIndexExtension<K> extends FileBasedIndexExtension<K, Void> {
  @Override
  public final @NotNull DataExternalizer<Void> getValueExternalizer() {
    return new DataExternalizer<>() {
    };
  }
}
