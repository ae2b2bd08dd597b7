// Stand-in for the host: an open connection to a data source.
package com.intellij.database.dataSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.Dbms;

import java.sql.Connection;

public interface DatabaseConnection {
  @NotNull Connection getJdbcConnection();

  @NotNull Dbms getDbms();

  @NotNull DatabaseConnectionPoint getConnectionPoint();

  default @Nullable java.sql.DatabaseMetaData getMetaData() throws java.sql.SQLException {
    return getJdbcConnection().getMetaData();
  }
}
