package com.intellij.lang.javascript.index;

import com.intellij.util.indexing.ID;

/**
 * The file-based index of single named entries found in files (e.g. "js.require.data.main": the data-main base path a
 * page gives RequireJS), keyed by the entry's name, the value being the entry's text.
 */
public final class JSCustomSingleEntriesIndex {
  public static final ID<String, String> INDEX_ID = ID.create("js.custom.single.entries");

  private JSCustomSingleEntriesIndex() {
  }
}
