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

  /** The server's version, as the driver reports it. */
  default @NotNull com.intellij.database.util.Version getVersion() {
    try {
      return com.intellij.database.util.Version.of(getJdbcConnection().getMetaData().getDatabaseProductVersion());
    }
    catch (java.sql.SQLException e) {
      return com.intellij.database.util.Version.of((String)null);
    }
  }

  default @Nullable java.sql.DatabaseMetaData getMetaData() throws java.sql.SQLException {
    return getJdbcConnection().getMetaData();
  }
}
