// Stand-in for the host: the stored source texts of one data source.
package com.intellij.database.dataSource.srcStorage.backend;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.dataSource.srcStorage.DbSrcPath;

import java.io.IOException;

public interface DbSrcStorage {
  void putContent(@NotNull DbSrcPath path, byte @Nullable [] content) throws IOException;

  void consume(@NotNull DbSrcStorage other) throws IOException;

  void flushToFs(boolean force) throws IOException;
}
