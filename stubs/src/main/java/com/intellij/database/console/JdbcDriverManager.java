// Stand-in for the host: the project's JDBC driver sessions (none active here).
package com.intellij.database.console;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.List;

/**
 * One instance serves every project, whereas the IDE keeps one per project.
 */
public class JdbcDriverManager {
  private static final JdbcDriverManager INSTANCE = new JdbcDriverManager();

  public static @NotNull JdbcDriverManager getDriverManager(@NotNull Project project) {
    return INSTANCE;
  }

  public @NotNull List<Object> getActiveConfigurations(@NotNull LocalDataSource dataSource) {
    return Collections.emptyList();
  }
}
