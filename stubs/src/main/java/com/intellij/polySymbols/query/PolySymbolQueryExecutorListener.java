// Stand-in for the host: told before and after each symbol query.
package com.intellij.polySymbols.query;

import org.jetbrains.annotations.NotNull;

public interface PolySymbolQueryExecutorListener {
  default void beforeQuery(@NotNull PolySymbolQueryParams queryParams) {
  }

  default void afterQuery(@NotNull PolySymbolQueryParams queryParams) {
  }
}
