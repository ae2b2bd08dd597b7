package com.intellij.lang.javascript.index;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** What one indexing pass over a file yields: the file's index entry and its typedef names (name to type text). */
public final class JSElementIndexingData {
  public final @NotNull JSIndexEntry indexEntry;
  public final @NotNull Map<String, String> typedefNames;

  public JSElementIndexingData(@NotNull JSIndexEntry indexEntry, @NotNull Map<String, String> typedefNames) {
    this.indexEntry = indexEntry;
    this.typedefNames = typedefNames;
  }
}
