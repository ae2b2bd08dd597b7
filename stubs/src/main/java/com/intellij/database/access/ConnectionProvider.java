// Stand-in for the host: hands out a shared database connection to one user at a time.
package com.intellij.database.access;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.dataSource.DatabaseConnection;

public interface ConnectionProvider {
  boolean acquire() throws Exception;

  void release();

  @NotNull DatabaseConnection getConnection();
}
