// Stand-in for the host: walks the results of a statement run, closed after use.
package com.intellij.database.dataSource.connection.statements;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.sql.SQLException;

public interface ClosableResultsProducer extends AutoCloseable {
  /** Moves to the next result; false when there are no more. */
  boolean advance() throws SQLException;

  <T> T processCurrent(@NotNull StandardResultsProcessors.ResultsProcessor<T> processor) throws SQLException;

  @Override
  void close() throws SQLException;
}
