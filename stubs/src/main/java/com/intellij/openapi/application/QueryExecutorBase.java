// Stand-in for the host: the usual base of a search executor.
package com.intellij.openapi.application;

import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

public abstract class QueryExecutorBase<Result, Params> {
  private final boolean myRequireReadAction;

  protected QueryExecutorBase(boolean requireReadAction) {
    myRequireReadAction = requireReadAction;
  }

  protected QueryExecutorBase() {
    this(false);
  }

  public abstract void processQuery(@NotNull Params queryParameters, @NotNull Processor<Result> consumer);

  /**
   * Always true here, ignoring the read-action flag; the platform returns false once the consumer
   * stops.
   */
  public final boolean execute(@NotNull Params queryParameters, @NotNull Processor<Result> consumer) {
    processQuery(queryParameters, consumer);
    return true;
  }
}
