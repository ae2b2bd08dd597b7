// Stand-in for the host: the SQL engine's registration of a dialect for a DBMS (dialect class, DBMS, lazy values).
package com.intellij.sql.dialects;

import com.intellij.openapi.util.NotNullLazyValue;
import org.jetbrains.annotations.NotNull;

public class DbmsBean {
  /** Class name of the dialect language. */
  public String sqlDialectStr;
  /** Name of the DBMS. */
  public String dbmsStr;
  public NotNullLazyValue<SqlLanguageDialect> sqlDialect;
  public NotNullLazyValue<Object> dbms;

  /** The dialects the SQL engine knows; this host's engine registers none. */
  public static DbmsBean @NotNull [] getExtensions() {
    return new DbmsBean[0];
  }

  public NotNullLazyValue<com.intellij.database.dialects.DatabaseDialectEx> databaseDialect;

  /** The registration for the DBMS, or null. */
  public static @org.jetbrains.annotations.Nullable DbmsBean findByDbms(@NotNull com.intellij.database.Dbms dbms) {
    for (DbmsBean bean : getExtensions()) {
      if (bean.dbms != null && bean.dbms.getValue() == dbms) return bean;
    }
    return null;
  }
}
