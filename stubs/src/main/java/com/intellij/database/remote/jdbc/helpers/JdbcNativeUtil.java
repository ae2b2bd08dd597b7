// Stand-in for the host: native value conversions of the JDBC layer.
package com.intellij.database.remote.jdbc.helpers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Date;

public final class JdbcNativeUtil {
  public static @NotNull java.sql.Date createSqlDate(@NotNull Date date) {
    return new java.sql.Date(date.getTime());
  }
}
