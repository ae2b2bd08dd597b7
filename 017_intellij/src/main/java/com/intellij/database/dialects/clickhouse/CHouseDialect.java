/*
 * Describes ClickHouse to the database tooling: identifiers quoted with backticks on both sides, a
 * hand-written plain-identifier check, DDL and definition queries for views, type-name rendering,
 * and the current database treated as a one-entry search path. Most members return fixed
 * capability flags. Several operations throw UnsupportedOperationException, and where a matching
 * supports* flag exists (procedure, table definition, table info) it returns false. The search
 * path is read with currentDatabase() and written back with a use statement, both keyed on a
 * schema-kind path element.
 */
package com.intellij.database.dialects.clickhouse;

import com.intellij.database.DatabaseMessages;
import com.intellij.database.Dbms;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dialects.DatabaseDialect;
import com.intellij.database.dialects.DialectUtils;
import com.intellij.database.dialects.base.AbstractDatabaseDialect;
import com.intellij.database.dialects.base.TypeHelper;
import com.intellij.database.dialects.clickhouse.model.CHouseMetaModel;
import com.intellij.database.model.DasDataSource;
import com.intellij.database.model.DasForeignKey;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasRoutine;
import com.intellij.database.model.DasTable;
import com.intellij.database.model.DataType;
import com.intellij.database.model.MetaModel;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.psi.DbTable;
import com.intellij.database.util.Case;
import com.intellij.database.util.Casing;
import com.intellij.database.util.DasUtil;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.DdlBuilder;
import com.intellij.database.util.ObjectPath;
import com.intellij.database.util.SearchPath;
import com.intellij.database.view.editors.DatabaseEditorCapabilities;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;

import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CHouseDialect extends AbstractDatabaseDialect implements DatabaseDialect {
  public static final CHouseDialect INSTANCE = new CHouseDialect();

  public CHouseDialect() {
    // Gives the base dialect the ClickHouse type helper and a Casing built with Case.EXACT for
    // both of its arguments.
    super(new TypeHelper.CHouseTypeHelper(), Casing.create(Case.EXACT, Case.EXACT));
  }

  @Override
  public @NotNull MetaModel getMetaModel() {
    return CHouseMetaModel.MODEL;
  }

  @Override
  public @NotNull String getDisplayName() {
    return "ClickHouse";
  }

  @Override
  public @NotNull Dbms getDbms() {
    return Dbms.CLICKHOUSE;
  }

  @Override
  public @NotNull Icon getIcon() {
    return AllIcons.Providers.ClickHouse;
  }

  @Override
  public char closeQuote() {
    // Returns the same character as openQuote, so quoted names are wrapped in backticks on both
    // sides.
    return '`';
  }

  @Override
  public char openQuote() {
    return '`';
  }

  @Override
  public boolean isValidPlainIdentifier(@NotNull String id) {
    // An empty id, or one starting with anything other than a letter or underscore, is rejected at
    // once. For example "1abc" fails here and "_x1" moves on to the loop.
    if (id.isEmpty() || !Character.isLetter(id.charAt(0)) && id.charAt(0) != '_') {
      return false;
    }
    // The loop checks index 0 again, which is harmless. Character.isLetterOrDigit accepts Unicode
    // letters and digits, so only other characters such as '-' in "a-b" cause rejection.
    for (int i = 0, len = id.length(); i < len; ++i) {
      char c = id.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '_') {
        return false;
      }
    }
    // Passing the character rules is not enough: the base dialect's own check still decides the
    // final result.
    return super.isValidPlainIdentifier(id);
  }

  @Override
  public @NotNull DdlBuilder sqlCreateView(@NotNull DdlBuilder builder, @NotNull DasTable view, @NotNull String definition,
                                           @NotNull String withCheckOption) {
    // withCheckOption is never used, which matches supportsCheckOptionsForViews returning false.
    // For view v in db the output reads CREATE VIEW, the qualified reference, AS, then the
    // definition, with a trailing space.
    builder.keywords("CREATE", "VIEW").space();
    builder.qualifiedRef(view).space();

    builder.keyword("AS").space();
    // The definition text is appended verbatim, with no quoting or validation.
    builder.plain(definition).space();

    return builder;
  }

  @Override
  public @NotNull DdlBuilder sqlDropView(@NotNull DdlBuilder builder, @NotNull DasTable view, boolean cascade) {
    return DialectUtils.getDropViewSQL(builder, view, cascade);
  }

  @Override
  public Pair<String, DbImplUtil.ConcatenationProps> sqlViewDefinition(@NotNull DasObject element) {
    String schema = DasUtil.getSchema(element);
    // Views are read with SHOW CREATE TABLE. With an empty schema the name is left unqualified;
    // otherwise the schema and the name each go through quoteIdentifier and are joined by a dot.
    String statement = "SHOW CREATE TABLE " +
                   (schema.isEmpty() ? "" : quoteIdentifier(schema, false, false) + ".") +
                   quoteIdentifier(element.getName(), false, false);
    return Pair.create(statement, DbImplUtil.ConcatenationProps.NO_CONCAT);
  }

  @Override
  public boolean supportsProcedureDefinition() {
    return false;
  }

  @Override
  public @NotNull Pair<String, DbImplUtil.ConcatenationProps> sqlProcedureDefinition(@NotNull DasRoutine element) {
    throw new UnsupportedOperationException();
  }

  public boolean supportsProduct(@Nullable String product, @NotNull String version) {
    return true;
  }

  @Override
  public boolean supportsViewDefinition() {
    return true;
  }

  @Override
  public boolean supportsCheckOptionsForViews() {
    return false;
  }

  @Override
  public boolean supportsAlterColumnDefault() {
    return false;
  }

  @Override
  public boolean supportsAlterColumnNull() {
    return false;
  }

  @Override
  public boolean supportsAlterColumnType() {
    return true;
  }

  @Override
  public boolean supportsSystemViewDefinition() {
    return false;
  }

  @Override
  public @NotNull DdlBuilder sqlDropProcedure(@NotNull DdlBuilder builder, @NotNull DasRoutine procedure) {
    throw new UnsupportedOperationException();
  }

  @Override
  public @NotNull DatabaseEditorCapabilities.ValuesCapability<DasForeignKey.RuleAction> getSupportedFkUpdate() {
    return DatabaseEditorCapabilities.ValuesCapability.unsupported(DasForeignKey.RuleAction.class);
  }

  @Override
  public @NotNull DatabaseEditorCapabilities.ValuesCapability<DasForeignKey.RuleAction> getSupportedFkDelete() {
    return DatabaseEditorCapabilities.ValuesCapability.unsupported(DasForeignKey.RuleAction.class);
  }

  @Override
  public @NotNull DatabaseEditorCapabilities.ValuesCapability<DasForeignKey.Deferrability> getSupportedFkDeferrable() {
    return DatabaseEditorCapabilities.ValuesCapability.unsupported(DasForeignKey.Deferrability.class);
  }

  @Override
  public @NotNull String getTypeName(@NotNull DataType type) {
    // Types with JDBC type NULL skip all mapping and return their stored specification unchanged.
    if (type.jdbcType == Types.NULL) {
      return type.getSpecification();
    }
    else {
      String typeName = type.typeName;
      int jdbcType = type.jdbcType;
      int size = type.getPrecision();
      int scale = type.getScale();

      // Each special case needs the type name, JDBC type, precision and scale to match exactly. A
      // DOUBLE with precision 17 instead of 22, for example, falls through to the generic branch.
      if ("DOUBLE".equals(typeName) && jdbcType == Types.DOUBLE && size == 22 && scale == 0) {
        return "double";
      }
      else if ("MEDIUMINT".equals(typeName) && jdbcType == Types.INTEGER && size == 7 && scale == 0) {
        return "mediumint";
      }
      else if ("MEDIUMINT UNSIGNED".equals(typeName) && jdbcType == Types.INTEGER && size == 7 && scale == 0) {
        return "mediumint unsigned";
      }
      else if ("MEDIUMBLOB".equals(typeName) && jdbcType == Types.LONGVARBINARY && size == 16777215 && scale == 0) {
        return "mediumblob";
      }
      else if ("TINYBLOB".equals(typeName) && jdbcType == Types.BINARY && size == 255 && scale == 0) {
        return "tinyblob";
      }
      else if ("DATETIME".equals(typeName) && jdbcType == Types.TIMESTAMP && size == 19 && scale == 0) {
        return "datetime";
      }
      else {
        // The generic branch appends " unsigned" only when the source type name ends with it and
        // the base name does not. For example, typeName "INT UNSIGNED" with base "int" gives "int
        // unsigned". A base already ending in unsigned is kept as is, and typeName "INT" returns
        // the base unchanged.
        String base = super.getTypeName(type);
        String c = "unsigned";
        return !StringUtil.endsWithIgnoreCase(typeName, c) || StringUtil.endsWithIgnoreCase(base, c)
               ? base
               : base + ' ' + c;
      }
    }
  }

  @Override
  public @NotNull DdlBuilder sqlDropSequence(@NotNull DdlBuilder builder, @NotNull DasObject sequence, boolean cascade) {
    // The error text is built from a message key plus this dialect's display name.
    throw new UnsupportedOperationException(DatabaseMessages.message("ddl.error.drop.sequence", getDisplayName()));
  }

  @Override
  public boolean supportsTableDefinition() {
    return false;
  }

  @Override
  public @NotNull Pair<String, DbImplUtil.ConcatenationProps> sqlTableDefinition(@NotNull DasObject element) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean supportsTableInfo() {
    return false;
  }

  @Override
  public @NotNull Map<String, Object> tryToLoadTableInfo(@NotNull DbTable table, @NotNull DatabaseConnection connection) throws Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public @NotNull String tryToLoadTableDefinition(@NotNull DasTable table, @NotNull DatabaseConnection connection) throws Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public SearchPath tryToLoadSearchPath(@NotNull DasDataSource system, @NotNull DatabaseConnection connection) throws SQLException {
    Dbms dbms = connection.getDbms();

    // Runs a single query for the current database and reads column 1 of the result.
    String defaultDB = DbImplUtil.concatStringResults(connection, dbms, "select currentDatabase()", 1, DbImplUtil.ConcatenationProps.NO_CONCAT);
    // A null or empty answer gives a null search path. Otherwise the path holds one schema-kind
    // entry named after the database.
    return StringUtil.isEmpty(defaultDB) ? null : SearchPath.of(ObjectPath.create(defaultDB, ObjectKind.SCHEMA));
  }

  @Override
  public String sqlSetSearchPath(@NotNull SearchPath path) {
    ObjectPath object = path.getCurrent();
    // A null return means no statement is produced when the current path element is not a schema.
    if (object.kind != ObjectKind.SCHEMA) {
      return null;
    }
    // For a current schema named analytics this yields "use " followed by the quoteIdentifier form
    // of analytics.
    return String.format("use %s", quoteIdentifier(object.getDisplayName(), false, false));
  }

  @Override
  public boolean supportsAutoIncrement() {
    return false;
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

  // Uses the schema when it has a name, otherwise falls back to the catalog.
  private static @Nullable DasObject getDB(@NotNull DasObject context) {
    DasObject object = DasUtil.getSchemaObject(context);
    // Also falls back to the catalog when the schema object exists but has an empty name; the
    // result may still be null.
    return object == null || StringUtil.isEmpty(object.getName())
           ? DasUtil.getCatalogObject(context)
           : object;
  }

  @Override
  public @NotNull DdlBuilder qualifiedIdentifier(DdlBuilder builder, @NotNull String injectedName,
                                                 @Nullable DasObject injectionTarget, @NotNull DasObject context) {
    // The database object supplies the only qualifier level. The two remaining qualifier pairs are
    // passed as null, so at most one prefix appears before the injected name.
    DasObject db = getDB(context);
    return builder.qualifiedRef(
      injectionTarget,
      injectedName,
      db, DasUtil.getName(db),
      null, null,
      null, null
    );
  }

  public boolean supportsCorrelatedSubQuery() {
    return true;
  }

  @Override
  public @NotNull String getBinaryLiteralString(@NotNull byte[] literal) {
    // Renders bytes as a 0x prefix followed by the hex text from DialectUtils.toHexString.
    return "0x" + DialectUtils.toHexString(literal);
  }

  @Override
  public boolean supportsCommonTableExpression() {
    return true;
  }

  @Override
  public @NotNull DdlBuilder sqlExplainPlan(@NotNull DdlBuilder builder, @NotNull String sql, boolean analyze)
    throws UnsupportedOperationException, IllegalArgumentException {
    // Plan output is refused whatever the analyze flag says.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean supportsLoadDatabaseList() {
    return true;
  }

  @Override
  public @NotNull List<String> tryToLoadDatabaseList(@NotNull DatabaseConnection connection) throws SQLException {
    // Each row returned by SHOW DATABASES becomes one string in the list.
    return DbImplUtil.executeAndGetResult(connection, "SHOW DATABASES", DbImplUtil.RS_AS_STRING_LIST);
  }
}
