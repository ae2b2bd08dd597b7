// Stand-in for the host: the parameters of one symbol query.
package com.intellij.polySymbols.query;

import org.jetbrains.annotations.NotNull;

public interface PolySymbolQueryParams {
  @NotNull PolySymbolQueryExecutor getQueryExecutor();
}
