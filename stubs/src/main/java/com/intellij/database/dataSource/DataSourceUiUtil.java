// Stand-in for the host: data-source UI helpers.
package com.intellij.database.dataSource;

import com.intellij.database.util.Version;
import org.jetbrains.annotations.NotNull;

public final class DataSourceUiUtil {
  private DataSourceUiUtil() {
  }

  /** SQL Server 2008 reports product version 10. */
  public static boolean isMsSql2008(@NotNull Version version) {
    return version.get(0) == 10;
  }

  public static final com.intellij.openapi.diagnostic.Logger LOG = com.intellij.openapi.diagnostic.Logger.getInstance(DataSourceUiUtil.class);
}
