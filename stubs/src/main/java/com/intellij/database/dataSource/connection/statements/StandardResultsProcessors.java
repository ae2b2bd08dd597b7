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
}
