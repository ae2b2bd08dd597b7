package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the indexing data of a {@link JSIndexingDataHolder}, from its stub or computed from the element.
 */
public interface JSIndexingDataHolderSupport {
  /** The holder's indexing data, or null when it declares nothing. */
  @Nullable
  JSElementIndexingData getIndexingData(JSIndexingDataHolder indexingDataHolder);
}
