// Stand-in for the host: a SQL console attached to a data source.
package com.intellij.database.console;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.dataSource.LocalDataSource;

/**
 * The search path, namespace and transaction read as null and switchSchema does nothing, whereas
 * the IDE's console tracks and changes them.
 */
public interface JdbcConsole extends com.intellij.openapi.Disposable {
  /** The console in the event's data (under "jdbcConsole"), or null. */
  static @Nullable JdbcConsole findConsole(@NotNull com.intellij.openapi.actionSystem.AnActionEvent e) {
    Object console = e.getData("jdbcConsole");
    return console instanceof JdbcConsole ? (JdbcConsole)console : null;
  }

  @Override
  default void dispose() {
  }

  default @Nullable com.intellij.database.vfs.SearchPath getSearchPath() {
    return null;
  }

  default void switchSchema(@NotNull com.intellij.database.vfs.SearchPath path, boolean userAction) {
  }

  default void switchSchema(@NotNull com.intellij.database.util.SearchPath path, boolean userAction) {
  }

  default @Nullable com.intellij.database.vfs.ObjectPath getCurrentNamespace() {
    return null;
  }

  default @Nullable Object getCurrentTx() {
    return null;
  }

  com.intellij.execution.console.LanguageConsoleView getLanguageConsole();

  com.intellij.database.datagrid.DataGridMessageBus getMessageBus();

  @NotNull LocalDataSource getDataSource();

  @NotNull com.intellij.openapi.project.Project getProject();
}
