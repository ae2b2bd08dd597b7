/*
 * Connects the IDE to H2 databases. It recognizes H2 by the product name the driver reports and
 * builds the schema path from the live connection. It also produces H2-specific SQL: switching
 * schema, dropping views and sequences, explain plans, and reading view and function alias source
 * from INFORMATION_SCHEMA. The constructor fixes the H2 type helper and a casing built from UPPER
 * and EXACT. Most other members are constant capability flags. Callers use the shared INSTANCE,
 * and the protected constructor lets subclasses reuse the same setup.
 */
package com.intellij.database.dialects.h2;

import com.intellij.database.Dbms;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dialects.DatabaseDialect;
import com.intellij.database.dialects.DialectUtils;
import com.intellij.database.dialects.base.AbstractDatabaseDialect;
import com.intellij.database.dialects.base.TypeHelper;
import com.intellij.database.dialects.h2.model.H2MetaModel;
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
import com.intellij.util.ObjectUtils;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class H2Dialect extends AbstractDatabaseDialect implements DatabaseDialect {
  /**
   * Shared stateless instance; every method here reads only its arguments and the connection it is
   * given.
   */
  public static final H2Dialect INSTANCE = new H2Dialect();

  protected H2Dialect() {
    super(new TypeHelper.H2TypeHelper(), Casing.create(Case.UPPER, Case.EXACT));
  }

  @Override
  @NotNull
  public MetaModel getMetaModel() {
    return H2MetaModel.MODEL;
  }

  @Override
  @NotNull
  public Dbms getDbms() {
    return Dbms.H2;
  }

  @Override
  @NotNull
  public Icon getIcon() {
    return AllIcons.Providers.H2;
  }

  @Override
  @NotNull
  public String getDisplayName() {
    return "H2";
  }

  public boolean supportsProduct(@Nullable String databaseProductName, @NotNull String databaseProductVersion) {
    if (databaseProductName == null) {
      return false;
    }
    // Leading and trailing blanks are trimmed first, so " H2" matches, but the prefix check is
    // case-sensitive, so "h2" does not.
    if (databaseProductName.trim().startsWith("H2")) {
      return true;
    }
    return false;
  }
 @Override
  public SearchPath tryToLoadSearchPath(@NotNull final DasDataSource system, @NotNull final DatabaseConnection connection) throws SQLException {
    // Reads the current database and schema in one row; the map is then read with upper-case keys
    // D and S, so this relies on the aliases coming back as upper-case labels.
    Map<String, Object> rs = DbImplUtil.resultRowAsMap(connection, "select database() d, schema() s");
    // tryCast gives null when the value is missing or not a String, which the emptiness check
    // below treats like an empty name.
    String d = ObjectUtils.tryCast(rs.get("D"), String.class);
    String s = ObjectUtils.tryCast(rs.get("S"), String.class);
    // A path is returned only when both names are non-empty, ordered database then schema (for
    // example TEST then PUBLIC); otherwise the result is null.
    return !StringUtil.isEmpty(s) && !StringUtil.isEmpty(d) ? SearchPath.of(ObjectPath.create(d, ObjectKind.DATABASE).append(s, ObjectKind.SCHEMA)) : null;
  }
  @Override
  public String sqlSetSearchPath(@NotNull SearchPath path) {
    ObjectPath current = path.getCurrent();
    // Only a schema can be made current here, so a path whose current element is a database or any
    // other kind yields null and no statement.
    if (current.kind != ObjectKind.SCHEMA) return null;
    return String.format("set schema %s", quoteIdentifier(current.getName(), false, false));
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
  public boolean supportsAlterColumnDefault() { return true; }

  @Override
  @NotNull
  public DdlBuilder sqlCreateView(@NotNull DdlBuilder builder, @NotNull DasTable view, @NotNull String definition, @NotNull String checkOption) {
    // The requested check option is dropped and an empty one is passed, in line with
    // supportsCheckOptionsForViews returning false.
    return DialectUtils.getCreateViewWithCheckOptionSQL(builder, view, definition, "");
  }

  @Override
  @NotNull
  public DdlBuilder sqlDropSequence(@NotNull DdlBuilder builder, @NotNull DasObject sequence, boolean cascade) {
    // The cascade flag is ignored, so the output is always DROP SEQUENCE followed by the qualified
    // name.
    return builder.keywords("DROP", "SEQUENCE").space().qualifiedRef(sequence);
  }

  @Override
  @NotNull
  public DdlBuilder sqlDropView(@NotNull DdlBuilder builder, @NotNull DasTable view, boolean cascade) {
    // As with sequences, cascade is ignored and no CASCADE keyword is emitted.
    return builder.keywords("DROP", "VIEW").space().qualifiedRef(view);
  }

  @Override
  public boolean supportsAutoIncrement() {
    return true;
  }

  @Override
  public boolean supportsCheckOptionsForViews() { return false; }

  @Override
  public boolean supportsEmptyTables() {
    return true;
  }

  @Override
  public boolean supportsInsertInto() {
    return true;
  }

  public boolean supportsMultipleRowInserts() { return true; }

  @Override
  public boolean supportsViewDefinition() {
    return true;
  }

  @Override
  public boolean supportsCommonTableExpression() { return false; }

  @Override
  public Pair<String, DbImplUtil.ConcatenationProps> sqlViewDefinition(@NotNull DasObject element) {
    // In MessageFormat a doubled quote prints one quote, so {0} ends up inside '...'. For schema
    // PUBLIC and view o'k, the condition becomes table_schema = 'PUBLIC' and UPPER(table_name) =
    // UPPER('o''k'). The schema must match exactly, while the name is compared case-insensitively.
    String templateStr = "select view_definition from information_schema.views where table_schema = ''{0}'' and UPPER(table_name) = UPPER(''{1}'') ";
    return Pair.create(MessageFormat.format(templateStr, escapeLiteral(DasUtil.getSchema(element)), escapeLiteral(element.getName())), DbImplUtil.ConcatenationProps.NO_CONCAT);
  }

  @Override
  public boolean supportsProcedureDefinition() {
    return true;
  }

  @Override
  @NotNull
  public Pair<String, DbImplUtil.ConcatenationProps> sqlProcedureDefinition(@NotNull DasRoutine element) {
    // Here {0} is the routine name and {1} the schema, matching the argument order below; unlike
    // the view query, both comparisons are exact.
    String templateStr = "SELECT SOURCE FROM INFORMATION_SCHEMA.FUNCTION_ALIASES WHERE ALIAS_NAME = ''{0}'' and ALIAS_SCHEMA = ''{1}'' ";
    return Pair.create(MessageFormat.format(templateStr, escapeLiteral(element.getName()), escapeLiteral(DasUtil.getSchema(element))), DbImplUtil.ConcatenationProps.NO_CONCAT);
  }

  // Doubles single quotes so a value can be embedded in a quoted SQL string literal.
  private static String escapeLiteral(String value) {
    return value == null ? null : value.replace("'", "''");
  }

  @Override
  @NotNull
  public DatabaseEditorCapabilities.ValuesCapability<DasForeignKey.Deferrability> getSupportedFkDeferrable() {
    return DatabaseEditorCapabilities.ValuesCapability.unsupported(DasForeignKey.Deferrability.class);
  }

  @Override
  public boolean isValidPlainIdentifier(@NotNull String identifier) {
    // The identifier must be non-empty, since the first character is read without a length check.
    final int len = identifier.length();
    char c0 = identifier.charAt(0);
    // The first character must be a letter or underscore, and later ones a letter, digit,
    // underscore or dollar. For example, _a$1 passes these checks but 1a and a-b fail. A name that
    // passes must still satisfy the base class rule.
    if (c0 != '_' && !Character.isLetter(c0)) {
      return false;
    }
    for(int i = 1; i < len; ++i) {
      char c = identifier.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '_' && c != '$') {
        return false;
      }
    }
    return super.isValidPlainIdentifier(identifier);
  }

  @Override
  @NotNull
  public DdlBuilder qualifiedIdentifier(DdlBuilder builder, @NotNull String identifier, @Nullable DasObject object, @NotNull DasObject qualifier) {
    // However deep the qualifier is, only its schema is used, so references come out as
    // schema.name with no database part.
    final DasObject schema = DasUtil.getSchemaObject(qualifier);
    return builder.qualifiedRef(object, identifier, schema, DasUtil.getName(schema), null, null, null, null);
  }

  public boolean supportsCorrelatedSubQuery() {
    return true;
  }

  @Override
  @NotNull
  public DdlBuilder sqlExplainPlan(@NotNull DdlBuilder builder,@NotNull String statement, boolean analyze) throws UnsupportedOperationException, IllegalArgumentException {
    // Output is "explain <statement>" or, with analyze, "explain analyze <statement>"; the
    // statement text is appended as is.
    builder.keyword("explain").space();
    if (analyze) {
      builder.keyword("analyze").space();
    }
    builder.plain(statement);
    return builder;
  }
}
