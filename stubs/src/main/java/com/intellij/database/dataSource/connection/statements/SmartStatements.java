// Stand-in for the host: runs statements over a database connection.
package com.intellij.database.dataSource.connection.statements;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.dataSource.DatabaseConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class SmartStatements {
  private final DatabaseConnection myConnection;

  private SmartStatements(@NotNull DatabaseConnection connection) {
    myConnection = connection;
  }

  public static @NotNull SmartStatements poweredBy(@NotNull DatabaseConnection connection) {
    return new SmartStatements(connection);
  }

  public @NotNull SmartStatements simple() {
    return this;
  }

  public @NotNull SmartStatements noisy() {
    return this;
  }

  public <T> T execute(@NotNull String query, @NotNull StandardExecutionMode mode,
                       @NotNull StandardResultsProcessors.ResultsProcessor<T> processor) throws SQLException {
    try (Statement statement = myConnection.getJdbcConnection().createStatement();
         ResultSet rs = statement.executeQuery(query)) {
      return processor.process(rs);
    }
  }

  public <T> T execute(@NotNull String query, @NotNull StandardResultsProcessors.ResultsProcessor<T> processor) throws SQLException {
    return execute(query, StandardExecutionMode.QUERY, processor);
  }

  public @NotNull CallableSmartStatement call() {
    return new CallableSmartStatement(myConnection);
  }

  /** Runs the statement and hands its results one by one. */
  public @NotNull ClosableResultsProducer execute(@NotNull String query, @NotNull StandardExecutionMode mode) throws SQLException {
    Statement statement = myConnection.getJdbcConnection().createStatement();
    boolean hasResultSet = statement.execute(query);
    return new ClosableResultsProducer() {
      private boolean myFirst = true;
      private boolean myHasResultSet = hasResultSet;

      @Override
      public boolean advance() throws SQLException {
        if (!myFirst) myHasResultSet = statement.getMoreResults();
        myFirst = false;
        return myHasResultSet;
      }

      @Override
      public <T> T processCurrent(@NotNull StandardResultsProcessors.ResultsProcessor<T> processor) throws SQLException {
        return processor.process(statement.getResultSet());
      }

      @Override
      public void close() throws SQLException {
        statement.close();
      }
    };
  }
}
