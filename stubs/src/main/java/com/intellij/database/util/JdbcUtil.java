// Stand-in for the host: JDBC helpers of the database tool.
package com.intellij.database.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.model.DataType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class JdbcUtil {
  public static void setCatalogSafe(@NotNull Connection connection, @Nullable String catalog) {
    if (catalog == null) return;
    try {
      connection.setCatalog(catalog);
    }
    catch (SQLException ignored) {
    }
  }

  public static @Nullable String getStringSafe(@NotNull ResultSet rs, @NotNull String column, @Nullable String defaultValue) {
    try {
      String s = rs.getString(column);
      return s == null ? defaultValue : s;
    }
    catch (SQLException e) {
      return defaultValue;
    }
  }

  public static @NotNull Map<String, Object> resultSetRowToMapSafe(@NotNull ResultSet rs) {
    Map<String, Object> result = new LinkedHashMap<>();
    try {
      ResultSetMetaData md = rs.getMetaData();
      for (int i = 1; i <= md.getColumnCount(); i++) result.put(md.getColumnLabel(i), rs.getObject(i));
    }
    catch (SQLException ignored) {
    }
    return result;
  }

  /** The type's specification text (this host's data types keep no JDBC code). */
  public static @NotNull String getJdbcTypeName(@NotNull DataType dataType) {
    return getJdbcTypeName(dataType, true);
  }

  public static @NotNull String getJdbcTypeName(@NotNull DataType dataType, boolean withSize) {
    return dataType.getSpecification();
  }

  public static boolean isNumberType(int jdbcType) {
    switch (jdbcType) {
      case java.sql.Types.TINYINT: case java.sql.Types.SMALLINT: case java.sql.Types.INTEGER: case java.sql.Types.BIGINT:
      case java.sql.Types.FLOAT: case java.sql.Types.REAL: case java.sql.Types.DOUBLE: case java.sql.Types.NUMERIC: case java.sql.Types.DECIMAL:
        return true;
      default:
        return false;
    }
  }

  public static boolean isStringType(int jdbcType) {
    switch (jdbcType) {
      case java.sql.Types.CHAR: case java.sql.Types.VARCHAR: case java.sql.Types.LONGVARCHAR: case java.sql.Types.NCHAR:
      case java.sql.Types.NVARCHAR: case java.sql.Types.LONGNVARCHAR: case java.sql.Types.CLOB: case java.sql.Types.NCLOB:
        return true;
      default:
        return false;
    }
  }
}
