// Stand-in for the host: the configured JDBC drivers (none here).
package com.intellij.database.dataSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

public class DatabaseDriverManager {
  private static final DatabaseDriverManager INSTANCE = new DatabaseDriverManager();

  public static @NotNull DatabaseDriverManager getInstance() {
    return INSTANCE;
  }

  public @NotNull List<DatabaseDriver> getDrivers() {
    return Collections.emptyList();
  }
}
