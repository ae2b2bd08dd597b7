// Stand-in for the host: one searcher of a query, handing what it finds to the consumer; false stops the search.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public interface QueryExecutor<Result, Param> {
  boolean execute(@NotNull Param queryParameters, @NotNull Processor<? super Result> consumer);
}
