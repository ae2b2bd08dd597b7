// Stand-in for the host: a JDBC URL split into its parameters.
package com.intellij.database.dataSource.url;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JdbcUrlParser {
  @Nullable String getParameter(@NotNull String name);
}
