// Stand-in for the host: the SQL language engine's MySQL dialect.
package com.intellij.sql.dialects.mysql;

import com.intellij.lang.Language;

public final class MysqlDialect extends Language {
  public static final MysqlDialect INSTANCE = new MysqlDialect();

  private MysqlDialect() {
    super("MySQL");
  }
}
