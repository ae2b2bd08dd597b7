// Stand-in for the host: the project's store of SQL-file data sources and the queue that computes their models;
// this queue takes no models.
package com.intellij.sql.database;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class SqlDataSourceStorage {
  /** The queue the data sources' models wait in to be computed. */
  public interface UpdateQueue {
    void enqueue(@NotNull Object model);
  }

  public final UpdateQueue myQueue = model -> { };

  public static @NotNull SqlDataSourceStorage getInstance(@NotNull Project project) {
    return new SqlDataSourceStorage();
  }
}
