// Stand-in for the host: the database tool's known JDBC drivers, by database kind.
package com.intellij.database.autoconfig;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public final class JdbcDriversMappings {
  public static final JdbcMapping POSTGRES = new JdbcMapping("org.postgresql.Driver", "jdbc:postgresql://", "5432");
  public static final JdbcMapping MYSQL = new JdbcMapping("com.mysql.jdbc.Driver", "jdbc:mysql://", "3306");
  public static final JdbcMapping SQLITE = new JdbcMapping("org.sqlite.JDBC", "jdbc:sqlite:", null);

  /** One driver; builds a data source from a detected configuration. */
  public static class JdbcMapping {
    private final String myDriverClass;
    private final String myUrlPrefix;
    /** The server's usual port; none for a database in a file. */
    private final String myDefaultPort;

    JdbcMapping(String driverClass, String urlPrefix, String defaultPort) {
      myDriverClass = driverClass;
      myUrlPrefix = urlPrefix;
      myDefaultPort = defaultPort;
    }

    /**
     * Adds the data source of that name to the builder: the driver, the URL of the configured server (localhost and the usual
     * port where none is given) or file (relative to the application's root; SQLite's {@code :memory:} is no file), the user and the password.
     */
    public void createDataSource(PsiFile source, String sourceType, String name, @NotNull DataSourceConfiguration config,
                                 @NotNull DataSourceDetector.Builder builder) {
      String database = config.getDatabase() == null ? "" : config.getDatabase();
      String url;
      if (myDefaultPort == null) {
        com.intellij.openapi.vfs.VirtualFile root = config.getApplicationRoot();
        url = myUrlPrefix + (root == null || new java.io.File(database).isAbsolute() || database.equals(":memory:") ? database : root.getPath() + "/" + database);
      }
      else {
        url = myUrlPrefix + (config.getHost() == null ? "localhost" : config.getHost()) + ":"
              + (config.getPort() == null ? myDefaultPort : config.getPort()) + "/" + database;
      }
      builder.withName(name).withDriverClass(myDriverClass).withUrl(url).withUser(config.getUserName()).withPassword(config.getPassword())
        .commit(sourceType, source);
    }
  }
}
