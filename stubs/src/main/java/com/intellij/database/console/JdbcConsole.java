// Stand-in for the host: a SQL console attached to a data source.
package com.intellij.database.console;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.dataSource.LocalDataSource;

public interface JdbcConsole {
  @NotNull LocalDataSource getDataSource();

  @NotNull com.intellij.openapi.project.Project getProject();
}
