/*
 * Builds id index entries for a file by handing its content to one lazily created prebuilt holder,
 * and reports the scanner's version as the index version.
 */
package com.intellij.lang.javascript.index;

import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.psi.impl.cache.impl.id.IdIndexEntry;
import com.intellij.psi.impl.cache.impl.id.LexingIdIndexer;
import com.intellij.util.indexing.FileContent;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JSIdIndexer implements LexingIdIndexer {

  /**
   * Created atomically on the first map call and then shared by every JSIdIndexer instance.
   */
  private static final AtomicNotNullLazyValue<JSPrebuiltIdIndexerHolder> HOLDER = AtomicNotNullLazyValue.createValue(() -> new JSPrebuiltIdIndexerHolder());

  @Override
  @NotNull
  public final Map<IdIndexEntry, Integer> map(@NotNull final FileContent inputData) {
    final Map<IdIndexEntry, Integer> result = HOLDER.getValue().map(inputData);
    return result;
  }

  @Override
  public int getVersion() {
    return JSIdAndTodoScanner.getVersion();
  }
}
