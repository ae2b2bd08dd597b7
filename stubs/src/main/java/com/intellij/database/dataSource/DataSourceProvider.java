// Stand-in for the host: creates data sources and imports them from a server.
package com.intellij.database.dataSource;

import com.intellij.database.model.DatabaseSystem;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface DataSourceProvider {
  @NotNull DatabaseSystem createNewDataInstance(@Nullable Project project, @NotNull String name);

  @NotNull List<LocalDataSource> loadDataSourcesFromServer(ServerInstance serverInstance);
}
