// Stand-in for the host: where a connection points: its data source.
package com.intellij.database.dataSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DatabaseConnectionPoint {
  @NotNull LocalDataSource getDataSource();
}
