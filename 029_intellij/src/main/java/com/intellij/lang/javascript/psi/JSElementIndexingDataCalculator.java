package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Computes the indexing data of one kind of {@link JSIndexingDataHolder}.
 */
public interface JSElementIndexingDataCalculator<T extends JSIndexingDataHolder> {
  ExtensionPointName<JSElementIndexingDataCalculator<?>> EP_NAME = ExtensionPointName.create("JavaScript.elementIndexingDataCalculator");

  /**
   * The indexing data of the holder, from the first registered calculator that accepts it; null when none accepts it.
   */
  @SuppressWarnings("unchecked")
  @Nullable
  static JSElementIndexingData calculateIndexingData(@NotNull JSIndexingDataHolder indexingDataHolder) {
    for (JSElementIndexingDataCalculator<?> calculator : EP_NAME.getExtensionList()) {
      if (calculator.accepts(indexingDataHolder)) {
        return ((JSElementIndexingDataCalculator<JSIndexingDataHolder>)calculator).calculate(indexingDataHolder);
      }
    }
    return null;
  }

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
