/*
 * Supplies the Exasol-specific behaviour that the generic dialect base class asks for. It reports
 * which editing and DDL features exist and maps object kinds to Exasol keywords. It also builds
 * SQL to open a schema and to read view and function source from system views, and it checks and
 * qualifies identifiers. A single shared instance is exposed through INSTANCE. tryToLoadSearchPath
 * and sqlSetSearchPath work as a pair: the first reads the current schema into a path under the
 * fixed database node EXA_DB, and the second turns a schema path back into an "open schema"
 * statement.
 */
package com.intellij.database.dialects.exasol;

import com.intellij.database.Dbms;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dialects.DatabaseDialect;
import com.intellij.database.dialects.DialectUtils;
import com.intellij.database.dialects.base.AbstractDatabaseDialect;
import com.intellij.database.dialects.base.TypeHelper;
import com.intellij.database.dialects.exasol.model.ExaMetaModel;
import com.intellij.database.model.DasDataSource;
import com.intellij.database.model.DasForeignKey;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasRoutine;
import com.intellij.database.model.DasTable;
import com.intellij.database.model.MetaModel;
import com.intellij.database.model.ObjectKind;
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
import java.util.Locale;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExasolDialect extends AbstractDatabaseDialect implements DatabaseDialect {
  public static final ExasolDialect INSTANCE = new ExasolDialect();

  protected ExasolDialect() {
    // The base class receives the Exasol type helper and a casing built from an upper-case rule
    // and an exact rule, which the inherited quoting and name handling use.
    super(new TypeHelper.ExasolTypeHelper(), Casing.create(Case.UPPER, Case.EXACT));
  }

  @Override
  public @NotNull MetaModel getMetaModel() {
    return ExaMetaModel.MODEL;
  }

  @Override
  public @NotNull Dbms getDbms() {
    return Dbms.EXASOL;
  }

  @Override
  public @NotNull Icon getIcon() {
    return AllIcons.Providers.Exasol;
  }

  @Override
  public @NotNull String getDisplayName() {
    return "Exasol";
  }

  @Override
  public boolean supportsTableDefinition() {
    // Returning false tells callers not to ask this dialect for table DDL text.
    return false;
  }

  @Override
  public SearchPath tryToLoadSearchPath(@NotNull DasDataSource system, @NotNull DatabaseConnection connection) throws SQLException {
    // The result of "select current_schema" is read through the shared helper without
    // concatenation, and an empty or null result makes the method return null so that no search
    // path is reported.
    String row = DbImplUtil.concatStringResults(connection, system.getDbms(), "select current_schema", 1, DbImplUtil.ConcatenationProps.NO_CONCAT);
    if (StringUtil.isEmpty(row)) return null;
    // The database level is always the constant node EXA_DB, and the schema name returned by the
    // server is appended beneath it as the one entry of the path.
    return SearchPath.of(ObjectPath.create("EXA_DB", ObjectKind.DATABASE).append(row, ObjectKind.SCHEMA));
  }

  @Override
  public String sqlSetSearchPath(@NotNull SearchPath path) {
    ObjectPath current = path.getCurrent();
    // Only a schema or a virtual schema can be opened, so any other kind at the head of the path
    // returns null and no statement is produced.
    if (current.kind != ObjectKind.SCHEMA && current.kind != ObjectKind.EXTERNAL_SCHEMA) return null;
    // The name goes through the dialect's own quoting, so a schema named SALES yields "open
    // schema" followed by SALES, quoted only if the quoting rules require it.
    return String.format("open schema %s", quoteIdentifier(current.getName(), false, false));
  }

  @Override
  public boolean supportsAlterColumnType() {
    return true;
  }

  @Override
  public boolean supportsAlterColumnNull() {
    return true;
  }

  @Override
  public boolean supportsAlterColumnDefault() {
    return true;
  }

  @Override
  public @NotNull DatabaseEditorCapabilities.ValuesCapability<DasForeignKey.RuleAction> getSupportedFkUpdate() {
    // Foreign key update and delete actions and deferrability are all reported as unsupported, so
    // editors built on these capabilities offer no choices for them.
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
  public @NotNull DdlBuilder sqlCreateView(@NotNull DdlBuilder builder,
                                           @NotNull DasTable view,
                                           @NotNull String definition,
                                           @NotNull String checkOption) {
    return DialectUtils.getCreateViewSQL(builder, view, definition, checkOption, this);
  }

  @Override
  public @NotNull DdlBuilder sqlDropView(@NotNull DdlBuilder builder,
                                         @NotNull DasTable view,
                                         boolean cascade) {
    // The cascade flag is ignored, and null is passed for the trailing option.
    return DialectUtils.getDropViewSQL(builder, view, null);
  }

  @Override
  public boolean supportsCheckOptionsForViews() {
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

  @Override
  public @Nullable String getNameForKind(@NotNull ObjectKind kind) {
    // This maps model kinds to Exasol DDL keywords: a virtual schema is written as VIRTUAL SCHEMA
    // and a foreign table as plain TABLE. Every other kind falls back to the base naming.
    if (kind == ObjectKind.EXTERNAL_SCHEMA) return "VIRTUAL SCHEMA";
    if (kind == ObjectKind.FOREIGN_TABLE) return "TABLE";
    return super.getNameForKind(kind);
  }

  @Override
  public boolean supportsAutoIncrement() {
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
  public @NotNull DdlBuilder sqlDropSequence(@NotNull DdlBuilder builder,
                                             @NotNull DasObject sequence,
                                             boolean cascade) {
    // Dropping a sequence always throws, so callers must not request it from this dialect.
    throw new UnsupportedOperationException("Unsupported");
  }

  public boolean supportsProduct(@Nullable String databaseProductName, @NotNull String databaseProductVersion) {
    // The product name is matched case-insensitively, and the version is ignored; a product name
    // of "EXASolution" matches. Locale.ENGLISH keeps the lower-casing independent of the default
    // locale.
    return databaseProductName != null && databaseProductName.toLowerCase(Locale.ENGLISH).contains("exasol");
  }

  @Override
  public Pair<String, DbImplUtil.ConcatenationProps> sqlViewDefinition(@NotNull DasObject element) {
    String name = element.getName();
    String schema = DasUtil.getSchema(element);
    // Each single quote is doubled so that names stay inside the SQL string literal; a view named
    // O'Brien becomes 'O''Brien'. The query reads VIEW_TEXT for the view's schema and name.
    return Pair.create(
      "SELECT VIEW_TEXT FROM SYS.EXA_USER_VIEWS " +
      "WHERE VIEW_SCHEMA = '" + schema.replace("'", "''") + "' " +
      "AND VIEW_NAME = '" + name.replace("'", "''") + "'", DbImplUtil.ConcatenationProps.NO_CONCAT);
  }

  @Override
  public boolean supportsProcedureDefinition() {
    return true;
  }

  @Override
  public @NotNull Pair<String, DbImplUtil.ConcatenationProps> sqlProcedureDefinition(@NotNull DasRoutine element) {
    String name = element.getName();
    String schema = DasUtil.getSchema(element);
    // This builds the same escaped lookup as for views, but it reads FUNCTION_TEXT from the
    // functions view, keyed by the routine's schema and name.
    return Pair.create(
      "SELECT FUNCTION_TEXT FROM SYS.EXA_USER_FUNCTIONS " +
      "WHERE FUNCTION_SCHEMA = '" + schema.replace("'", "''") + "' " +
      "AND FUNCTION_NAME = '" + name.replace("'", "''") + "'", DbImplUtil.ConcatenationProps.NO_CONCAT);
  }

  @Override
  public boolean isValidPlainIdentifier(@NotNull String identifier) {
    // The identifier must be non-empty, because charAt(0) is read before any length check, and its
    // first character must be a letter.
    if (!Character.isLetter(identifier.charAt(0))) {
      return false;
    }
    for (int i = 1, len = identifier.length(); i < len; i++) {
      char c = identifier.charAt(i);
      // After the first character, only letters, digits, '_', '$' and '#' are allowed; "A1_$#"
      // passes this loop, while "A-B" fails at '-'. A name that passes must still pass the base
      // class check.
      if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#') {
        return false;
      }
    }
    return super.isValidPlainIdentifier(identifier);
  }

  @Override
  public @NotNull DdlBuilder qualifiedIdentifier(DdlBuilder builder,
                                                 @NotNull String identifier,
                                                 @Nullable DasObject object,
                                                 @NotNull DasObject qualifier) {
    // The qualifier's schema is used when it has one. Otherwise the nearest enclosing virtual
    // schema is taken, and that object and its name are handed to the builder as the qualifying
    // reference.
    DasObject schema = DasUtil.getSchemaObject(qualifier);
    // objects inside a virtual schema are qualified by that schema
    DasObject schemaOrExternal = schema == null ? DasUtil.getParentOfKind(qualifier, ObjectKind.EXTERNAL_SCHEMA, false) : schema;
    return builder.qualifiedRef(object, identifier, schemaOrExternal, DasUtil.getName(schemaOrExternal), null, null, null, null);
  }

  public boolean supportsCorrelatedSubQuery() {
    return true;
  }

  @Override
  public boolean supportsCommonTableExpression() {
    return true;
  }

  @Override
  public @NotNull DdlBuilder sqlExplainPlan(@NotNull DdlBuilder builder,
                                            @NotNull String statement,
                                            boolean analyze) throws UnsupportedOperationException, IllegalArgumentException {
    // Explain plans are not available for this dialect, so every call throws.
    throw new UnsupportedOperationException();
  }
}
