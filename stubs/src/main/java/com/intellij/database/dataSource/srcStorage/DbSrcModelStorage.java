// Stand-in for the host: the source-file storage of a model's object definitions.
package com.intellij.database.dataSource.srcStorage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.model.basic.BasicModModel;
import com.intellij.database.util.GuardedRef;
import com.intellij.openapi.application.TransactionId;

public interface DbSrcModelStorage {
  @NotNull GuardedRef<Object> startWriteSession(@NotNull BasicModModel model, @Nullable TransactionId transactionId, boolean asyncRefresh);

  /** A storage for the data source's sources in the project (application-level without one). */
  static @NotNull DbSrcModelStorage createStorage(@Nullable com.intellij.openapi.project.Project project, @NotNull String dataSourceId) {
    return (model, transactionId, asyncRefresh) -> new GuardedRef<Object>() {
      @Override
      public Object get() {
        return null;
      }

      @Override
      public void close() {
      }
    };
  }
}
