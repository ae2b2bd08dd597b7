// Stand-in for the host: the data sources stored for the application or a project (none here).
package com.intellij.database.dataSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.List;

public class DataSourceStorage {
  private static final DataSourceStorage APP = new DataSourceStorage();

  public static @NotNull DataSourceStorage getStorage() {
    return APP;
  }

  public static @NotNull DataSourceStorage getProjectStorage(@NotNull Project project) {
    return APP;
  }

  public @NotNull List<LocalDataSource> getDataSources() {
    return Collections.emptyList();
  }
}
