// Stand-in for the host: DBMS-specific rules of the JDBC layer.
package com.intellij.database.remote.jdbc.helpers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JdbcHelper {
  public boolean supportsLike() {
    return true;
  }

  public boolean supportsEscape() {
    return true;
  }

  public Object escapeSql(Object value, boolean needsEscaping) {
    return value;
  }

  public boolean isZonedTimestampColumn(@Nullable String typeName, int type) {
    return type == java.sql.Types.TIMESTAMP_WITH_TIMEZONE;
  }

  public boolean isZonedTimeColumn(@Nullable String typeName) {
    return false;
  }
}
