// Stand-in for the host: parses data source URLs (no URL templates here).
package com.intellij.database.dataSource.url;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.dataSource.LocalDataSource;

public final class JdbcUrlParserUtil {
  /** The name of the path's item of the kind: its own name when it is of that kind, else null (parents carry no kinds here). */
  public static @Nullable String getObjectItem(@Nullable com.intellij.database.vfs.ObjectPath path, @Nullable com.intellij.database.model.ObjectKind kind) {
    return path != null && kind == path.kind ? path.getName() : null;
  }

  public static @Nullable JdbcUrlParser parsed(@Nullable LocalDataSource dataSource) {
    return null;
  }
}
