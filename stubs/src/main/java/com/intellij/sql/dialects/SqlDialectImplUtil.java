// Stand-in for the host: the SQL engine's dialect helpers for scope patterns; this host resolves none.
package com.intellij.sql.dialects;

import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.ObjectName;
import com.intellij.database.util.ObjectPath;
import com.intellij.sql.psi.SqlFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SqlDialectImplUtil {
  private SqlDialectImplUtil() {
  }

  public static @Nullable String getUserName(@Nullable Object connectionConfig) {
    return null;
  }

  public static @NotNull TreePattern createObjectPattern(ObjectName @Nullable [] dsNames, @NotNull DasObject object,
                                                         TreePatternNode.Group @Nullable ... groups) {
    return TreePattern.EMPTY;
  }

  public static @NotNull TreePattern createObjectPattern(ObjectName @Nullable [] dsNames, @NotNull DatabaseDialectEx dialect,
                                                         @NotNull ObjectPath path, TreePatternNode.Group @Nullable ... groups) {
    return TreePattern.EMPTY;
  }

  public static @NotNull TreePattern getDefaultInitialPattern(@NotNull SqlFile file) {
    return TreePattern.EMPTY;
  }
}
