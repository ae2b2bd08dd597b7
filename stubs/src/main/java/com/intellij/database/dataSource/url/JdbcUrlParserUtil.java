// Stand-in for the host: parses data source URLs (no URL templates here).
package com.intellij.database.dataSource.url;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.dataSource.LocalDataSource;

public final class JdbcUrlParserUtil {
  public static @Nullable JdbcUrlParser parsed(@Nullable LocalDataSource dataSource) {
    return null;
  }
}
