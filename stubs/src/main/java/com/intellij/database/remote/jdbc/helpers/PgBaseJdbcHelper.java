// Stand-in for the host: the JDBC rules of PostgreSQL-like databases.
package com.intellij.database.remote.jdbc.helpers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PgBaseJdbcHelper extends JdbcHelper {
  /** Whether values of the type can be compared with "=" (json, xml and geometric types cannot). */
  public static boolean canCompare(@Nullable String typeName) {
    return typeName == null || !("json".equalsIgnoreCase(typeName) || "xml".equalsIgnoreCase(typeName) || "point".equalsIgnoreCase(typeName));
  }
}
