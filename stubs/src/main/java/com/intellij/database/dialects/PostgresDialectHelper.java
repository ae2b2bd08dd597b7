// Stand-in for the host: SQL text of the PostgreSQL catalog queries (the query builders of the host are not here).
package com.intellij.database.dialects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.model.DasTable;
import com.intellij.database.util.DdlBuilder;

import java.sql.ResultSet;

public final class PostgresDialectHelper {
  /** A SQL string literal. */
  public static @NotNull String str(@Nullable String s) {
    return s == null ? "null" : "'" + s.replace("'", "''") + "'";
  }

  public static @NotNull String typeArg(@NotNull String alias, @NotNull String name, @NotNull String column, boolean isPre81) {
    return "null " + name;
  }

  public static @NotNull String select(int limit, boolean isPre81) {
    return "null args";
  }

  public static @NotNull String joinType(@NotNull String alias, @NotNull String column, boolean isPre81) {
    return "";
  }

  public static @NotNull String join(int limit, boolean isPre81) {
    return "";
  }

  public static @NotNull String getTableDefinition(@NotNull DasTable table, @NotNull DatabaseConnection connection) throws Exception {
    return "";
  }

  /** Writes a routine's arguments and return type from a catalog row. */
  public static final class SignatureBuilder {
    public SignatureBuilder(boolean isPre81, @NotNull ResultSet rs) {
    }

    public void buildArguments(@NotNull DdlBuilder builder) {
    }

    public void buildReturn(@NotNull DdlBuilder builder) {
    }
  }
}
