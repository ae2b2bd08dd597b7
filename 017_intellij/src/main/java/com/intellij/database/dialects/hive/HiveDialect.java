/*
 * Hive SQL dialect built on the generic dialect: it quotes identifiers with a backtick on both
 * sides and reports the Hive DBMS.
 */
package com.intellij.database.dialects.hive;

import com.intellij.database.Dbms;
import com.intellij.database.dialects.generic.GenericDialect;

import org.jetbrains.annotations.NotNull;

public class HiveDialect extends GenericDialect {
  public static final HiveDialect INSTANCE = new HiveDialect();

  @Override
  public char openQuote() {
    return '`';
  }

  @Override
  public char closeQuote() {
    return '`';
  }

  @Override
  public @NotNull Dbms getDbms() {
    return Dbms.HIVE;
  }
}
