// Stand-in for the host: the open connections of the application (none here).
package com.intellij.database.dataSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

public class DatabaseConnectionManager {
  private static final DatabaseConnectionManager INSTANCE = new DatabaseConnectionManager();

  public static @NotNull DatabaseConnectionManager getInstance() {
    return INSTANCE;
  }

  public @NotNull List<DatabaseConnection> getActiveConnections() {
    return Collections.emptyList();
  }
}
