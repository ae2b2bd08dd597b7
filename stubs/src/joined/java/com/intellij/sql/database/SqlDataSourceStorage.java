// Stand-in for the host: the project's store of SQL-file data sources, holding the program's queue that computes their models.
package com.intellij.sql.database;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class SqlDataSourceStorage {
  /** The queue the data sources' models wait in to be computed. */
  public interface UpdateQueue<M> {
    void enqueue(@NotNull M model);
  }

  public final UpdateQueue<SqlDataSourceUpdateQueue.ComputedModel> myQueue;

  public SqlDataSourceStorage(@NotNull Project project) {
    myQueue = new SqlDataSourceUpdateQueue(project);
  }

  public static @NotNull SqlDataSourceStorage getInstance(@NotNull Project project) {
    return project.getService(SqlDataSourceStorage.class);
  }
}
