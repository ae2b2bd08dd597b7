// Stand-in for the host: the SQL engine's registration of a dialect for a DBMS (dialect class, DBMS, lazy values), read from the descriptor.
package com.intellij.sql.dialects;

import com.intellij.openapi.util.NotNullLazyValue;
import org.jetbrains.annotations.NotNull;

public class DbmsBean {
  /** Class name of the dialect language. */
  public String sqlDialectStr;
  /** Name of the DBMS. */
  public String dbmsStr;
  public NotNullLazyValue<SqlLanguageDialect> sqlDialect = new NotNullLazyValue<>() {
    @Override
    protected @NotNull SqlLanguageDialect compute() {
      return (SqlLanguageDialect)com.intellij.ide.plugins.PluginDescriptorRegistry.instantiate(
        com.intellij.ide.plugins.PluginDescriptorRegistry.loadClass(sqlDialectStr), null);
    }
  };
  public NotNullLazyValue<Object> dbms = new NotNullLazyValue<>() {
    @Override
    protected @NotNull Object compute() {
      return com.intellij.database.Dbms.fromString(dbmsStr);
    }
  };

  public static final com.intellij.openapi.extensions.ExtensionPointName<DbmsBean> EP_NAME =
    com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.sql.dialect");

  /** The dialects registered in the descriptor (attributes sqlDialectStr and dbmsStr). */
  public static DbmsBean @NotNull [] getExtensions() {
    return EP_NAME.getExtensionList().toArray(new DbmsBean[0]);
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
