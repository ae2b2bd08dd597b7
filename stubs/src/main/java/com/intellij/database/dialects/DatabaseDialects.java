// Stand-in for the host: the registered dialects, one per DBMS.
package com.intellij.database.dialects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.Dbms;
import com.intellij.openapi.extensions.ExtensionPointName;

public final class DatabaseDialects {
  public static final ExtensionPointName<DatabaseDialectEx> EP_NAME = ExtensionPointName.create("com.intellij.database.dialect");

  public static @Nullable DatabaseDialectEx findByDbms(@NotNull Dbms dbms) {
    for (DatabaseDialectEx dialect : EP_NAME.getExtensionList()) {
      if (dialect.getDbms() == dbms) return dialect;
    }
    return null;
  }

  public static @NotNull DatabaseDialectEx getGenericDialect() {
    DatabaseDialectEx generic = findByDbms(Dbms.UNKNOWN);
    if (generic != null) return generic;
    return new DatabaseDialectEx() {
      @Override
      public @NotNull Dbms getDbms() {
        return Dbms.UNKNOWN;
      }
    };
  }
}
