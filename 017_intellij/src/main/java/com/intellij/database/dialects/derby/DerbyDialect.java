/*
 * Adapts the DB2 dialect base to Apache Derby, using a Derby type helper and upper/exact casing.
 * It recognizes Derby servers by product name and reads and sets the current schema as a one-entry
 * search path. It builds a catalog query for view text and brackets explain-plan runs with
 * statistics switches. It also declares which DDL features are supported; dropping sequences and
 * fetching procedure definitions throw UnsupportedOperationException.
 */
package com.intellij.database.dialects.derby;

import com.intellij.database.DatabaseMessages;
import com.intellij.database.Dbms;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dialects.DatabaseDialect;
import com.intellij.database.dialects.base.TypeHelper;
import com.intellij.database.dialects.db2.AbstractDb2Dialect;
import com.intellij.database.dialects.derby.model.DerbyMetaModel;
import com.intellij.database.model.DasDataSource;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasRoutine;
import com.intellij.database.model.MetaModel;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.util.Case;
import com.intellij.database.util.Casing;
import com.intellij.database.util.DasUtil;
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

public class DerbyDialect extends AbstractDb2Dialect implements DatabaseDialect {
  /**
   * Shared instance; the constructor stays public, so further instances can still be created.
   */
  public static final DerbyDialect INSTANCE = new DerbyDialect();

  public DerbyDialect() {
    super(new TypeHelper.DerbyTypeHelper(), Casing.create(Case.UPPER, Case.EXACT));
  }

  @Override
  public @NotNull MetaModel getMetaModel() {
    return DerbyMetaModel.MODEL;
  }

  @Override
  public @NotNull Dbms getDbms() {
    return Dbms.DERBY;
  }

  @Override
  public @NotNull Icon getIcon() {
    return AllIcons.Providers.ApacheDerby;
  }

  @Override
  public @NotNull String getDisplayName() {
    return "Derby";
  }

  /**
   * The version is ignored and only the name decides: null gives false, and leading spaces are
   * trimmed, so " Apache Derby Embedded" gives true.
   */
  public boolean supportsProduct(@Nullable String databaseProductName, @NotNull String databaseProductVersion) {
    if (databaseProductName == null) {
      return false;
    }
    if (databaseProductName.trim().startsWith("Apache Derby")) {
      return true;
    }
    return false;
  }

  @Override
  public SearchPath tryToLoadSearchPath(@NotNull DasDataSource system, @NotNull DatabaseConnection connection) throws SQLException {
    Dbms dbms = connection.getDbms();
    // Reads the first column of "values (current schema)" as a single string, without
    // concatenating rows.
    String s = DbImplUtil.concatStringResults(connection, dbms, "values (current schema)", 1, DbImplUtil.ConcatenationProps.NO_CONCAT);
    // A null or empty result yields no search path; otherwise the path holds just that schema.
    return StringUtil.isEmpty(s) ? null : SearchPath.of(ObjectPath.create(s, ObjectKind.SCHEMA));
  }

  @Override
  public String sqlSetSearchPath(@NotNull SearchPath path) {
    ObjectPath current = path.getCurrent();
    // Only a schema can be made current, so any other kind of path gives no statement at all.
    if (current.kind != ObjectKind.SCHEMA) {
      return null;
    }
    return String.format("set schema %s", quoteIdentifier(current.getName(), false, false));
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
  public @NotNull DdlBuilder sqlDropSequence(@NotNull DdlBuilder builder, @NotNull DasObject sequence, boolean cascade) {
    // Sequence drops are refused outright with a localized message that names "Derby".
    throw new UnsupportedOperationException(DatabaseMessages.message("ddl.error.drop.sequence", getDisplayName()));
  }

  @Override
  public boolean isValidPlainIdentifier(@NotNull String identifier) {
    // Expects a non-empty identifier whose first character is a letter. For example "A_1" passes
    // the local checks, while "1A" and "A-B" fail; names that pass still need the base class's
    // approval.
    if (!Character.isLetter(identifier.charAt(0))) {
      return false;
    }
    final int len = identifier.length();
    for (int i = 1; i < len; ++i) {
      char c = identifier.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '_') {
        return false;
      }
    }
    return super.isValidPlainIdentifier(identifier);
  }

  @Override
  public Pair<String, DbImplUtil.ConcatenationProps> sqlViewDefinition(@NotNull DasObject element) {
    // names are embedded as string literals, so single quotes are doubled
    String table = element.getName().toUpperCase(Locale.ENGLISH).replace("'", "''");
    // Upper-casing with Locale.ENGLISH keeps the result independent of the default locale. For
    // example, view o'hara in schema app becomes 'O''HARA' and 'APP'.
    String schema = DasUtil.getSchema(element).toUpperCase(Locale.ENGLISH).replace("'", "''");
    // Joins views to their tables and schemas by id and compares upper-cased catalog names, so the
    // match ignores case.
    return Pair.create("select v.VIEWDEFINITION from sys.SYSVIEWS v, sys.SYSTABLES t, sys.SYSSCHEMAS s " +
                       "where v.TABLEID = t.TABLEID and s.SCHEMAID = t.SCHEMAID and UPPER(t.TABLENAME) = '" +
                       table + "' and UPPER(s.SCHEMANAME) = '" + schema + "'", DbImplUtil.ConcatenationProps.NO_CONCAT);
  }

  @Override
  public boolean supportsProcedureDefinition() {
    // Matches sqlProcedureDefinition below, which always throws.
    return false;
  }

  @Override
  public @NotNull Pair<String, DbImplUtil.ConcatenationProps> sqlProcedureDefinition(@NotNull DasRoutine element) {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public boolean supportsCommonTableExpression() {
    // Reports that Derby gets no WITH-clause queries from this dialect.
    return false;
  }

  @Override
  public @NotNull DdlBuilder sqlExplainPlan(@NotNull DdlBuilder builder, @NotNull String statement, boolean analyze)
    throws UnsupportedOperationException, IllegalArgumentException {
    // Order matters here. Statistics are switched on before the statement runs and read back
    // right after it; sqlPostExplainPlan switches them off. Xplain mode is enabled only when not
    // analyzing.
    builder.plain("CALL SYSCS_UTIL.SYSCS_SET_RUNTIMESTATISTICS(1)").newStatement();
    if (!analyze) {
      builder.plain("CALL SYSCS_UTIL.SYSCS_SET_XPLAIN_MODE(1)").newStatement();
    }
    // The user's statement runs between switching statistics on and reading them back.
    builder.plain(statement).newStatement();
    // Reading the statistics ends the script with no trailing separator.
    builder.plain("VALUES SYSCS_UTIL.SYSCS_GET_RUNTIMESTATISTICS()");
    return builder;
  }

  @Override
  public @NotNull DdlBuilder sqlPostExplainPlan(@NotNull DdlBuilder builder, boolean analyze)
    throws UnsupportedOperationException, IllegalArgumentException {
    // Callers must pass the same analyze flag as to sqlExplainPlan, so xplain mode is switched off
    // exactly when it was switched on.
    builder.plain("CALL SYSCS_UTIL.SYSCS_SET_RUNTIMESTATISTICS(0)").newStatement();
    if (!analyze) {
      builder.newStatement().plain("CALL SYSCS_UTIL.SYSCS_SET_XPLAIN_MODE(0)");
    }
    return builder;
  }

  @Override
  public boolean supportsAutoIncrement() {
    // Auto-increment columns can be created, but an existing one cannot be altered.
    return true;
  }

  @Override
  public boolean supportsAlterAutoIncrement() {
    return false;
  }
}
