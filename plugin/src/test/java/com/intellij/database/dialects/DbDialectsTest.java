/*
 * Tests dialect lookup through the DatabaseDialects extension point and identifier quoting per
 * dialect: when a name must be quoted, with which characters, and how quoted names are read back.
 * It also checks the statements Derby writes for an explain plan.
 */
package com.intellij.database.dialects;

import com.intellij.database.Dbms;
import com.intellij.database.dialects.derby.DerbyDialect;
import com.intellij.database.dialects.generic.GenericDialect;
import com.intellij.database.dialects.hive.HiveDialect;
import com.intellij.database.dialects.mssql.MssqlDialect;
import com.intellij.database.dialects.mysql.MysqlDialect;
import com.intellij.database.dialects.oracle.OracleDialect;
import com.intellij.database.dialects.postgres.PostgresDialect;
import com.intellij.database.dialects.redshift.RedshiftDialect;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.DdlBuilder;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DbDialectsTest {
  @Test
  void everyDbmsFindsItsDialectThroughTheExtensionPoint() {
    // Each registered dialect must be the one findByDbms returns for its own DBMS, so no two
    // dialects can claim the same DBMS without failing here.
    for (DatabaseDialectEx dialect : DatabaseDialects.EP_NAME.getExtensionList()) {
      assertSame(dialect, DatabaseDialects.findByDbms(dialect.getDbms()), dialect.getClass().getName());
    }
    // The count pins the number of registered dialects, so adding or removing one fails this test
    // until the number is changed.
    assertEquals(16, DatabaseDialects.EP_NAME.getExtensionList().size());
    // Postgres resolves to its singleton instance, not a new object.
    assertSame(PostgresDialect.INSTANCE, DbImplUtil.getDatabaseDialect(Dbms.POSTGRES));
    assertInstanceOf(RedshiftDialect.class, DbImplUtil.getDatabaseDialect(Dbms.REDSHIFT));
    assertInstanceOf(HiveDialect.class, DbImplUtil.getDatabaseDialect(Dbms.HIVE));
    assertEquals("SQLite", DbImplUtil.getDatabaseDialect(Dbms.SQLITE).getDisplayName());
    // A DBMS without a dialect of its own, and UNKNOWN itself, get the generic one.
    assertInstanceOf(GenericDialect.class, DbImplUtil.getDatabaseDialect(Dbms.TERADATA));
    assertInstanceOf(GenericDialect.class, DbImplUtil.getDatabaseDialect((Dbms)null));
    // guessDatabaseDialect returns null for UNKNOWN, while getDatabaseDialect on a null DBMS gives
    // the generic dialect.
    assertNull(DbImplUtil.guessDatabaseDialect(Dbms.UNKNOWN));
  }

  @Test
  void identifiersAreQuotedWhenPlainCasingWouldChangeThem() {
    PostgresDialect pg = PostgresDialect.INSTANCE;
    // Postgres folds plain names to lower case.
    assertEquals("abc", pg.quoteIdentifier("abc", false, false));
    // In quoteIdentifier the second flag forces quotes and the third suppresses them, as the cases
    // here show; "myCol" and "ABC" are quoted because lower-case folding would change them.
    assertEquals("\"myCol\"", pg.quoteIdentifier("myCol", false, false));
    assertEquals("\"ABC\"", pg.quoteIdentifier("ABC", false, false));
    // Suppression leaves "ABC" bare, but it cannot keep "1abc", which starts with a digit, from
    // being quoted.
    assertEquals("ABC", pg.quoteIdentifier("ABC", false, true));
    // Invalid plain names are quoted even when suppressed; quotes inside are doubled.
    assertEquals("\"1abc\"", pg.quoteIdentifier("1abc", false, true));
    assertEquals("\"a\"\"b\"", pg.quoteIdentifier("a\"b", false, false));
    // An already quoted name under forced quoting is kept as it is, not quoted again.
    assertEquals("\"x\"", pg.quoteIdentifier("\"x\"", true, false));
    assertEquals("", pg.quoteIdentifier("", false, false));
    // An empty name stays empty unless quoting is forced, which gives a pair of quote characters.
    assertEquals("\"\"", pg.quoteIdentifier("", true, false));
    // Oracle folds to upper case.
    assertEquals("ABC", OracleDialect.INSTANCE.quoteIdentifier("ABC", false, false));
    assertEquals("\"abc\"", OracleDialect.INSTANCE.quoteIdentifier("abc", false, false));
  }

  @Test
  void dialectsQuoteWithTheirOwnCharacters() {
    MysqlDialect mysql = MysqlDialect.INSTANCE;
    assertEquals("`my col`", mysql.quoteIdentifier("my col", false, false));
    // A backtick inside a MySQL name is doubled, and unquoteIdentifier undoes both the outer pair
    // and the doubling.
    assertEquals("`a``b`", mysql.quoteIdentifier("a`b", true, false));
    assertEquals("a`b", mysql.unquoteIdentifier("`a``b`"));
    // Double-quoted names count as quoted in every dialect.
    assertTrue(mysql.isQuotedIdentifier("\"x\""));
    // A lone backtick is not a quoted name.
    assertFalse(mysql.isQuotedIdentifier("`"));
    MssqlDialect ms = MssqlDialect.INSTANCE;
    assertEquals("[my col]", ms.quoteIdentifier("my col", true, false));
    // A "]" inside a bracketed name is written twice, and unquoting gives it back once.
    assertEquals("a]b", ms.unquoteIdentifier("[a]]b]"));
    // SQL Server keeps names as written, so mixed case needs no quotes.
    assertEquals("MyCol", ms.quoteIdentifier("MyCol", false, false));
  }

  @Test
  void derbyReadsThePlanBackRightAfterTheStatement() {
    // splitStatements(true) makes getStatements return each statement separately, which the list
    // comparison relies on.
    DdlBuilder builder = new DdlBuilder(DerbyDialect.INSTANCE).splitStatements(true);
    List<String> statements = DerbyDialect.INSTANCE.sqlExplainPlan(builder, "SELECT 1 FROM t", true).getStatements();
    // Statistics stay on until the plan is read; the post step switches them off.
    assertEquals(List.of("CALL SYSCS_UTIL.SYSCS_SET_RUNTIMESTATISTICS(1)", "SELECT 1 FROM t",
                         "VALUES SYSCS_UTIL.SYSCS_GET_RUNTIMESTATISTICS()"), statements);
  }
}
