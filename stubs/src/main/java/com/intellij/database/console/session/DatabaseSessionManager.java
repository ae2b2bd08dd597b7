// Stand-in for the host: opens database sessions for data sources.
package com.intellij.database.console.session;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.dataSource.connection.DatabaseDepartment;
import com.intellij.database.util.GuardedRef;
import com.intellij.database.util.SearchPath;
import com.intellij.openapi.project.Project;

public final class DatabaseSessionManager {
  public static @NotNull Facade facade(@NotNull Project project, @NotNull LocalDataSource dataSource, @Nullable SearchPath path,
                                       @Nullable Object owner, @NotNull DatabaseDepartment department) {
    // All arguments are ignored here, unlike the host, whose facade connects to the given data
    // source.
    return new Facade();
  }

  public static class Facade {
    /** Connecting needs the host's driver processes, which this stand-in lacks. */
    public @NotNull GuardedRef<DatabaseConnection> connect() throws Exception {
      throw new UnsupportedOperationException("no database sessions in this host");
    }
  }
}
