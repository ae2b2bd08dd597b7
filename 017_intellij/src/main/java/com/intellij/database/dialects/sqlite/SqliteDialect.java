/*
 * SQLite dialect: reports which SQL features SQLite supports and builds the DDL and metadata
 * queries for it. Table and view definitions are read from sqlite_master. tryToLoadTableDefinition
 * gets its query pair from sqlTableDefinition and runs it through DbImplUtil.concatStringResults.
 * Dropping sequences, reading procedure definitions and EXPLAIN ANALYZE throw
 * UnsupportedOperationException, and the check-option and cascade arguments are ignored. INSTANCE
 * is a shared instance, but the constructor stays public.
 */
package com.intellij.database.dialects.sqlite;

import com.intellij.database.DatabaseMessages;
import com.intellij.database.Dbms;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dialects.DialectUtils;
import com.intellij.database.dialects.base.AbstractDatabaseDialect;
import com.intellij.database.dialects.base.TypeHelper;
import com.intellij.database.dialects.sqlite.model.SqliteMetaModel;
import com.intellij.database.model.DasDataSource;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasRoutine;
import com.intellij.database.model.DasTable;
import com.intellij.database.model.MetaModel;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.meta.BasicMetaModel;
import com.intellij.database.util.Case;
import com.intellij.database.util.Casing;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.DdlBuilder;
import com.intellij.database.util.ObjectPath;
import com.intellij.database.util.SearchPath;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;

import java.sql.SQLException;
import java.util.Locale;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SqliteDialect extends AbstractDatabaseDialect {

  public static final SqliteDialect INSTANCE = new SqliteDialect();

  public SqliteDialect() {
    super(new TypeHelper.SQLiteTypeHelper(), Casing.create(Case.MIXED, Case.MIXED));
  }

  @Override
  @NotNull
  public MetaModel getMetaModel() {
    BasicMetaModel model = SqliteMetaModel.MODEL;
    return model;
  }

  @Override
  public boolean supportsAutoIncrement() {
    return true;
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return "SQLite";
  }

  @NotNull
  @Override
  public Dbms getDbms() {
    Dbms dbms = Dbms.SQLITE;
    return dbms;
  }

  @NotNull
  @Override
  public Icon getIcon() {
    Icon icon = AllIcons.Providers.Sqlite;
    return icon;
  }

  public boolean supportsProduct(@Nullable String databaseProductName, @NotNull String databaseProductVersion) {
    // A null product name gives false, and the version is ignored. Lowercasing with Locale.ENGLISH
    // keeps the match independent of the default locale; under Turkish rules, for example,
    // "SQLITE" would lowercase to a dotless i.
    return databaseProductName != null && databaseProductName.toLowerCase(Locale.ENGLISH).contains("sqlite");
  }

  @Override
  public boolean supportsAlterColumnNull() {
    return true;
  }

  // SQLite always resolves unqualified names against the "main" schema
  @Override
  public SearchPath tryToLoadSearchPath(@NotNull DasDataSource system, @NotNull DatabaseConnection connection) throws SQLException {
    // Neither the data source nor the connection is consulted, so no query is run.
    return SearchPath.of(ObjectPath.create("main", ObjectKind.SCHEMA));
  }

  @Override
  public boolean supportsAlterColumnType() {
    return true;
  }

  @Override
  public boolean supportsAlterColumnDefault() {
    return true;
  }

  @Override
  public boolean supportsCheckOptionsForViews() {
    return false;
  }

  @Override
  public boolean supportsEmptyTables() {
    return false;
  }

  public boolean supportsMultipleRowInserts() {
    return false;
  }

  @NotNull
  @Override
  public DdlBuilder sqlCreateView(@NotNull DdlBuilder builder,
                                  @NotNull DasTable view,
                                  @NotNull String definition,
                                  @NotNull String checkOption) {
    // The check option is dropped and an empty string is passed in its place, which matches
    // supportsCheckOptionsForViews() returning false.
    DdlBuilder createViewSQL = DialectUtils.getCreateViewSQL(builder, view, definition, "", this);
    return createViewSQL;
  }

  @NotNull
  @Override
  public DdlBuilder sqlDropView(@NotNull DdlBuilder builder, @NotNull DasTable view, boolean cascade) {
    // The cascade flag is ignored; null is passed instead.
    DdlBuilder dropViewSQL = DialectUtils.getDropViewSQL(builder, view, null);
    return dropViewSQL;
  }

  /**
   * In sqlite_master, an index row carries its table's name in tbl_name, so this query matches
   * both the table's CREATE TABLE text and its CREATE INDEX statements. GROUP_CONCAT folds them
   * into a single value.
   */
  @NotNull
  @Override
  public Pair<String, DbImplUtil.ConcatenationProps> sqlTableDefinition(@NotNull DasObject element) {
    // Each quote in the name is doubled, so o'b becomes 'o''b' in the literal.
    // Ordering by type descending puts table rows before index rows, joined by ";\n".
    Pair pair = Pair.create("select GROUP_CONCAT(s, ';\n') from (select sql as s from sqlite_master where tbl_name = '" +
     element.getName().replace("'", "''") + "' and " +
       "(type = 'table' or type = 'index') order by type desc)", DbImplUtil.ConcatenationProps.NO_CONCAT);
    return pair;
  }

  @NotNull
  @Override
  public String tryToLoadTableDefinition(@NotNull DasTable table, @NotNull DatabaseConnection connection) throws Exception {
    Pair<String, DbImplUtil.ConcatenationProps> pair = sqlTableDefinition(table);
    // Running the pair from sqlTableDefinition keeps the loaded definition in step with the query
    // text that method builds.
    String definition = DbImplUtil.concatStringResults(connection, connection.getDbms(), pair.first, 1, pair.second);
    return definition;
  }

  @Override
  public boolean supportsTableDefinition() {
    return true;
  }

  @NotNull
  @Override
  public DdlBuilder sqlDropSequence(@NotNull DdlBuilder builder, @NotNull DasObject sequence, boolean cascade) {
    // Always throws, and nothing is appended to the builder.
    throw new UnsupportedOperationException(DatabaseMessages.message("ddl.error.drop.sequence", getDisplayName()));
  }

  @Override
  public boolean supportsViewDefinition() {
    return true;
  }

  @NotNull
  @Override
  public Pair<String, DbImplUtil.ConcatenationProps> sqlViewDefinition(@NotNull DasObject element) {
    // Uses the same quote doubling as the table query but matches only view rows, whose sql column
    // holds the stored CREATE VIEW text.
    Pair pair = Pair.create("select sql as s from sqlite_master where tbl_name = '" +
                            element.getName().replace("'", "''") + "' and type = 'view'",
                            DbImplUtil.ConcatenationProps.NO_CONCAT);
    return pair;
  }

  @Override
  public boolean supportsProcedureDefinition() {
    return false;
  }

  @Override
  public boolean supportsInsertDefaultValues() {
    return true;
  }

  @NotNull
  @Override
  public Pair<String, DbImplUtil.ConcatenationProps> sqlProcedureDefinition(@NotNull DasRoutine element) {
    throw new UnsupportedOperationException(DatabaseMessages.message("ddl.error.procedure.definition", getDisplayName()));
  }

  @Override
  public boolean isValidPlainIdentifier(@NotNull String identifier) {
    // The first character must be an underscore or a letter, and each later one a letter, digit,
    // underscore or '$'. "_a$1" passes, "1a" fails on its first character and "a-b" fails on '-'.
    // Character.isLetter also accepts non-ASCII letters such as 'é'. Identifiers that pass these
    // checks still face the base class check.
    if (identifier.isEmpty()) {
      return false;
    }
    char c0 = identifier.charAt(0);
    if (!(c0 == '_' || Character.isLetter(c0))) {
      return false;
    }

    for (int i = 1, len = identifier.length(); i < len; i++) {
      char c = identifier.charAt(i);
      if (!(Character.isLetterOrDigit(c) || c == '_' || c == '$')) {
        return false;
      }
    }
    return super.isValidPlainIdentifier(identifier);
  }

  // The qualifier is not written; only the identifier itself is emitted
  @NotNull
  @Override
  public DdlBuilder qualifiedIdentifier(@NotNull DdlBuilder builder,
                                        @NotNull String identifier,
                                        @Nullable DasObject object,
                                        @NotNull DasObject qualifier) {
    // Both the qualifier and any schema are skipped; only the object and its name go to the
    // builder.
    DdlBuilder builder1 = builder.identifier(object, identifier);
    return builder1;
  }

  public boolean supportsCorrelatedSubQuery() {
    return false;
  }

  @Override
  public boolean supportsCommonTableExpression() {
    return true;
  }

  @NotNull
  @Override
  public DdlBuilder sqlExplainPlan(@NotNull DdlBuilder builder, @NotNull String statement, boolean analyze)
    throws UnsupportedOperationException, IllegalArgumentException {
    // The exception is thrown before anything is appended, so the builder is left unchanged.
    // Otherwise "select 1" becomes "explain select 1".
    if (analyze) {
      throw new UnsupportedOperationException("SQLite does not support EXPLAIN ANALYZE");
    }
    builder.keyword("explain").space().plain(statement);
    return builder;
  }
}
