// Stand-in for the host: the SQL engine's helpers for USE statements and data-source scopes; this host resolves none.
package com.intellij.sql.dialects;

import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.ObjectName;
import com.intellij.database.psi.DbDataSource;
import com.intellij.sql.psi.SqlReferenceExpression;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public final class SqlImportUtil {
  private SqlImportUtil() {
  }

  public static ObjectName @Nullable [] getRealDsNames(@Nullable DbDataSource dataSource) {
    return null;
  }

  public static @Nullable Object getConnectionConfig(@Nullable DbDataSource dataSource) {
    return null;
  }

  public static @Nullable TreePatternNode.Group createNodeIfNotNull(@Nullable ObjectName name, @NotNull ObjectKind kind) {
    return null;
  }

  public static @Nullable TreePatternNode createDataSources(ObjectName @Nullable [] dsNames, TreePatternNode.Group @Nullable ... groups) {
    return null;
  }

  public static @Nullable List<ObjectKind> getSingleRootPath(@NotNull ObjectKind kind, @NotNull DatabaseDialectEx dialect) {
    return null;
  }

  public static @Nullable TreePattern createRefPattern(@NotNull SqlReferenceExpression ref, @NotNull DatabaseDialectEx dialect) {
    return null;
  }
}
