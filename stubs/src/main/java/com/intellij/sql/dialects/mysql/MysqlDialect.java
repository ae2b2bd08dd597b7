// Stand-in for the host: the SQL language engine's MySQL dialect.
package com.intellij.sql.dialects.mysql;

public final class MysqlDialect extends com.intellij.sql.dialects.SqlLanguageDialect {
  public static final MysqlDialect INSTANCE = new MysqlDialect();

  private MysqlDialect() {
    super("MySQL");
  }

  @Override
  public @org.jetbrains.annotations.NotNull com.intellij.database.Dbms getDbms() {
    return com.intellij.database.Dbms.MYSQL;
  }
}
