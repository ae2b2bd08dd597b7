// Stand-in for the host: the database tool's known JDBC drivers, by database kind.
package com.intellij.database.autoconfig;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public final class JdbcDriversMappings {
  public static final JdbcMapping POSTGRES = new JdbcMapping();
  public static final JdbcMapping MYSQL = new JdbcMapping();
  public static final JdbcMapping SQLITE = new JdbcMapping();

  /** One driver; builds a data source from a detected configuration. */
  public static class JdbcMapping {
    public void createDataSource(PsiFile source, String sourceType, String name, @NotNull DataSourceConfiguration config,
                                 @NotNull DataSourceDetector.Builder builder) {
    }
  }
}
