/*
 * Supplies the T-SQL flavor of the generic dialect: bracket quoting, identifier checks, DDL
 * helpers and the capability flags that AbstractDatabaseDialect queries when it builds or edits
 * SQL. The search path element is a database rather than a schema, so tryToLoadSearchPath reads it
 * with db_name() and sqlSetSearchPath switches it with a use statement, and both depend on
 * ObjectKind.DATABASE. Row limits go at the start of a statement, which getPlaceForLimit and
 * appendLimit decide together. Subclasses supply the TypeHelper and Casing through the
 * constructor.
 */
package com.intellij.database.dialects.mssql;

import com.intellij.database.DatabaseMessages;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dialects.DatabaseDialect;
import com.intellij.database.dialects.DialectUtils;
import com.intellij.database.dialects.base.AbstractDatabaseDialect;
import com.intellij.database.dialects.base.TypeHelper;
import com.intellij.database.model.DasArgument;
import com.intellij.database.model.DasDataSource;
import com.intellij.database.model.DasForeignKey;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasTable;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.util.Casing;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.DdlBuilder;
import com.intellij.database.util.ObjectPath;
import com.intellij.database.util.SearchPath;
import com.intellij.database.view.editors.DatabaseEditorCapabilities;

import java.sql.SQLException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract public class AbstractTsqlDialect extends AbstractDatabaseDialect implements DatabaseDialect {
  protected AbstractTsqlDialect(TypeHelper typeHelper, Casing casing) {
    super(typeHelper, casing);
  }

  @Override
  public char closeQuote() {
    return ']';
  }

  @Override
  public char openQuote() {
    return '[';
  }

  @Override
  public @NotNull DatabaseEditorCapabilities.ValuesCapability<DasForeignKey.Deferrability> getSupportedFkDeferrable() {
    return DatabaseEditorCapabilities.ValuesCapability.unsupported(DasForeignKey.Deferrability.class);
  }

  /**
   * The identifier must be non-empty, since charAt(0) throws on an empty string, and '#' is
   * accepted after the first character as well. A name that passes the local scan must still pass
   * the superclass check. For example "#tmp_1$" passes the scan, "1abc" fails on its first
   * character and "a-b" fails at the hyphen.
   */
  @Override
  public boolean isValidPlainIdentifier(@NotNull String identifier) {
    // first char: letter, '_' or '#'; following chars may also be digits or '$'
    char ch = identifier.charAt(0);
    if (!Character.isLetter(ch) && ch != '_' && ch != '#') return false;
    for (int len = identifier.length(), i = 1; i < len; i++) {
      ch = identifier.charAt(i);
      if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '$' && ch != '#') return false;
    }
    return super.isValidPlainIdentifier(identifier);
  }

  @Override
  public boolean supportsAlterColumnNull() {
    return true;
  }

  @Override
  public boolean supportsAlterColumnType() {
    return true;
  }

  @Override
  public boolean supportsAlterColumnDefault() {
    return false;
  }

  @Override
  protected void sqlParameter(@NotNull DdlBuilder builder, DasArgument parameter, boolean longMode) {
    DialectUtils.sqlParameter(builder, parameter, longMode, 2, false);
  }

  @Override
  public @NotNull DdlBuilder sqlCreateView(@NotNull DdlBuilder builder, @NotNull DasTable view, @NotNull String definition,
                                           @NotNull String checkOption) {
    return DialectUtils.getCreateViewWithCheckOptionSQL(builder, view, definition, checkOption);
  }

  @Override
  public @NotNull DdlBuilder sqlDropSequence(@NotNull DdlBuilder builder, @NotNull DasObject sequence, boolean cascade) {
    // Dropping sequences is not supported here: every call throws with a message naming the
    // dialect's display name, so no builder is ever returned.
    throw new UnsupportedOperationException(DatabaseMessages.message("ddl.error.drop.sequence", getDisplayName()));
  }

  @Override
  public @NotNull DdlBuilder sqlDropView(@NotNull DdlBuilder builder, @NotNull DasTable view, boolean cascade) {
    return DialectUtils.getDropViewSQL(builder, view, null);
  }

  @Override
  public boolean supportsTableInfo() {
    return true;
  }

  @Override
  public ObjectKind getSearchPathObjectKind() {
    return ObjectKind.DATABASE;
  }

  @Override
  public SearchPath tryToLoadSearchPath(@NotNull DasDataSource system, @NotNull DatabaseConnection connection) throws SQLException {
    String sql = "select db_name() as a";
    // The alias "a" in the query is the key read back from the row map, so renaming one requires
    // renaming the other.
    Map<String, Object> map = DbImplUtil.resultRowAsMap(connection, sql);
    Object schema = map.get("a");
    // A null database name yields no search path at all rather than an empty one.
    return schema == null ? null : SearchPath.of(ObjectPath.create(schema.toString(), ObjectKind.DATABASE));
  }

  @Override
  public String sqlSetSearchPath(@NotNull SearchPath path) {
    ObjectPath current = path.getCurrent();
    // Only a database can be switched with use, so a current element of any other kind gives null
    // instead of a statement. For a database named sales the result is "use " followed by the name
    // as quoteIdentifier renders it.
    if (current.kind != ObjectKind.DATABASE) return null;
    return String.format("use %s", quoteIdentifier(current.getName(), false, false));
  }

  @Override
  public boolean supportsAutoIncrement() {
    return true;
  }

  @Override
  public boolean supportsCheckOptionsForViews() {
    return true;
  }

  @Override
  public boolean supportsEmptyTables() {
    return false;
  }

  @Override
  public boolean supportsInsertInto() {
    return true;
  }

  public boolean supportsMultipleRowInserts() {
    return true;
  }

  @Override
  public boolean supportsViewDefinition() {
    return true;
  }

  @Override
  public boolean supportsProcedureDefinition() {
    return true;
  }

  public boolean supportsCorrelatedSubQuery() {
    return true;
  }

  @Override
  public @NotNull String getBinaryLiteralString(@NotNull byte[] binaryData) {
    // The literal is the 0x prefix followed by the hex text of the bytes, a form T-SQL accepts
    // directly in SQL text.
    return "0x" + DialectUtils.toHexString(binaryData);
  }

  @Override
  public boolean supportsLoadDatabaseList() {
    return true;
  }

  @Override
  protected @NotNull LimitPlace getPlaceForLimit(@Nullable DasDataSource system) {
    // Because the limit is placed at the beginning, appendLimit below emits a TOP clause built by
    // top() from the row count rather than a trailing clause. For rows = 10, top() receives "TOP"
    // and 10.
    return LimitPlace.BEGIN;
  }

  @Override
  protected @NotNull DdlBuilder appendLimit(@NotNull DdlBuilder builder, @Nullable DasDataSource system, int rows) {
    return top(builder, "TOP", rows);
  }
}
