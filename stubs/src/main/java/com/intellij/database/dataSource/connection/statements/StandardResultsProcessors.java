// Stand-in for the host: ready-made handlers of statement results.
package com.intellij.database.dataSource.connection.statements;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.util.ThrowableConvertor;

import java.sql.ResultSet;
import java.sql.SQLException;

public final class StandardResultsProcessors {
  public interface ResultSetHandler {
    void handle(@NotNull ResultSet rs) throws Exception;
  }

  /** Hands the first result set to the handler. */
  public static @NotNull ResultsProcessor<Void> results(@NotNull ResultSetHandler handler) {
    return rs -> {
      try {
        handler.handle(rs);
      }
      catch (SQLException | RuntimeException e) {
        throw e;
      }
      catch (Exception e) {
        throw new SQLException(e);
      }
      return null;
    };
  }

  /** Hands every result set to the handler. */
  public static @NotNull ResultsProcessor<Void> allResults(@NotNull ResultSetHandler handler) {
    return results(handler);
  }

  /** Turns the first result set into a value. */
  public static <T> @NotNull ResultsProcessor<T> resultsTransformer(@NotNull ThrowableConvertor<ResultSet, T, SQLException> transformer) {
    return transformer::convert;
  }

  public interface ResultsProcessor<T> {
    T process(@NotNull ResultSet rs) throws SQLException;
  }

  /** Turns the first result set into a value; the default when there is none. */
  public static <T> @NotNull ResultsProcessor<T> resultsTransformer(@NotNull ThrowableConvertor<ResultSet, T, SQLException> transformer, T defaultValue) {
    return transformer::convert;
  }

  /** The current result set itself. */
  public static final ResultsProcessor<ResultSet> RESULT_SET = rs -> rs;

  /** The values of the column over all rows. */
  public static @NotNull ResultsProcessor<java.util.List<String>> listOfStrings(@NotNull String column) {
    return rs -> {
      java.util.List<String> result = new java.util.ArrayList<>();
      while (rs.next()) result.add(rs.getString(column));
      return result;
    };
  }

  public interface CallProcessor<T> {
    T process(@NotNull java.sql.CallableStatement statement) throws SQLException;
  }

  /** The value of the output parameter at the index. */
  @SuppressWarnings("unchecked")
  public static <T> @NotNull CallProcessor<T> parameterRetriever(int index) {
    return statement -> (T)statement.getObject(index);
  }
}
