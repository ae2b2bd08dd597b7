// Stand-in for the host: the source storages of the application or a project (none here).
package com.intellij.database.dataSource.srcStorage.backend;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.project.Project;

public class DbSrcStorageManager {
  private static final DbSrcStorageManager INSTANCE = new DbSrcStorageManager();

  public static @NotNull DbSrcStorageManager getInstance(@Nullable Project project) {
    return INSTANCE;
  }

  public @Nullable DbSrcStorage getStorage(@NotNull String dataSourceId, boolean create) {
    return null;
  }

  public void removeBackend(@NotNull String dataSourceId) {
  }
}
