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
}
