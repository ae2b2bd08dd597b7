// Stand-in for the host: the JDBC rules of PostgreSQL.
package com.intellij.database.remote.jdbc.helpers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PgJdbcHelper extends PgBaseJdbcHelper {
  /** Whether the type is compared with its own operator ("~="): the geometric types. */
  public static boolean isCustomOperatorType(@Nullable String typeName) {
    return "point".equalsIgnoreCase(typeName) || "box".equalsIgnoreCase(typeName) || "polygon".equalsIgnoreCase(typeName) || "circle".equalsIgnoreCase(typeName);
  }
}
