// Stand-in for the host: runs call statements over a database connection.
package com.intellij.database.dataSource.connection.statements;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dataSource.connection.Either;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.Map;

public final class CallableSmartStatement {
  private final DatabaseConnection myConnection;

  CallableSmartStatement(@NotNull DatabaseConnection connection) {
    myConnection = connection;
  }

  public <T> @NotNull Either<T> execute(@NotNull CallableStatementData data, @NotNull StandardExecutionMode mode,
                                        @NotNull StandardResultsProcessors.CallProcessor<T> processor) {
    try (CallableStatement statement = myConnection.getJdbcConnection().prepareCall(data.text)) {
      for (int i = 0; i < data.inputs.size(); i++) statement.setObject(i + 1, data.inputs.get(i));
      for (Map.Entry<Integer, Integer> e : data.outputs.entrySet()) statement.registerOutParameter(e.getKey(), e.getValue());
      statement.execute();
      return Either.right(processor.process(statement));
    }
    catch (SQLException e) {
      return Either.left(e);
    }
  }
}
