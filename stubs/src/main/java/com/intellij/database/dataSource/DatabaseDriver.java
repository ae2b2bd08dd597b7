// Stand-in for the host: a configured JDBC driver.
package com.intellij.database.dataSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DatabaseDriver {
  enum SchemaControl { AUTOMATIC, MANUAL, FORBID }

  @NotNull String getId();

  @NotNull String getName();

  @Nullable String getDriverClass();

  boolean isPredefined();

  boolean matchesUrl(@NotNull String url);
}
