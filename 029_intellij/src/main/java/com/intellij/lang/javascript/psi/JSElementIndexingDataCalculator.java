package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Computes the indexing data of one kind of {@link JSIndexingDataHolder}.
 */
public interface JSElementIndexingDataCalculator<T extends JSIndexingDataHolder> {
  /**
   * Whether this calculator handles the given holder (then the holder is a T).
   */
  boolean accepts(@NotNull JSIndexingDataHolder indexingDataHolder);

  /**
   * The holder's indexing data, or null when it declares nothing.
   */
  @Nullable
  JSElementIndexingData calculate(@NotNull T dataHolder);
}
