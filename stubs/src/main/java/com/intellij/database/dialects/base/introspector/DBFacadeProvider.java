// Stand-in for the host: hands out database facades over open connections.
package com.intellij.database.dialects.base.introspector;

import com.intellij.database.dataSource.DatabaseConnection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.dekaf.core.ConnectionInfo;
import org.jetbrains.dekaf.core.DBFacade;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public final class DBFacadeProvider {
  /** A facade over the connection itself; its connection info is read from the JDBC connection. */
  public static @NotNull DBFacade createFacadeWithSingleLeasedConnection(@NotNull DatabaseConnection connection) {
    return new DBFacade() {
      @Override
      public @NotNull ConnectionInfo getConnectionInfo() {
        try {
          Connection c = connection.getJdbcConnection();
          DatabaseMetaData md = c.getMetaData();
          return new ConnectionInfo(md.getDatabaseProductName(), c.getCatalog(), c.getSchema(), md.getUserName(),
                                    md.getDatabaseProductVersion(), md.getDriverVersion());
        }
        catch (SQLException e) {
          throw new IllegalStateException(e);
        }
      }

      @Override
      public void disconnect() {
      }
    };
  }
}
