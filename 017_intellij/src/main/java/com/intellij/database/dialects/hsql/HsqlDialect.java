/*
 * Describes HSQLDB to the database tooling through one shared instance, INSTANCE. It supplies the
 * metamodel, icon and display name, and answers capability questions with fixed flags. It writes
 * DDL and EXPLAIN text into a DdlBuilder that the caller passes in and gets back. It also makes
 * queries that read the session's catalog and schema, and view or routine source text from
 * INFORMATION_SCHEMA. Identifiers are checked against HSQL's plain-identifier character rules
 * before the base class check runs.
 */
package com.intellij.database.dialects.hsql;

import com.intellij.database.Dbms;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dialects.DatabaseDialect;
import com.intellij.database.dialects.base.AbstractDatabaseDialect;
import com.intellij.database.dialects.base.TypeHelper;
import com.intellij.database.dialects.hsql.model.HsqlMetaModel;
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
import com.intellij.util.containers.JBIterable;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HsqlDialect extends AbstractDatabaseDialect implements DatabaseDialect {
  public static final HsqlDialect INSTANCE = new HsqlDialect();

  /**
   * The constructor is protected, so apart from INSTANCE only subclasses can create further
   * instances.
   */
  protected HsqlDialect() {
    super(new TypeHelper.HSQLTypeHelper(), Casing.create(Case.UPPER, Case.EXACT));
  }

  @Override
  public @NotNull MetaModel getMetaModel() {
    return HsqlMetaModel.MODEL;
  }

  @Override
  public @NotNull Dbms getDbms() {
    return Dbms.HSQL;
  }

  @Override
  public @NotNull Icon getIcon() {
    return AllIcons.Providers.Hsqldb;
  }

  @Override
  public @NotNull String getDisplayName() {
    return "HSQLDB";
  }

  @Override

  public String getBinaryLiteralString(@NotNull byte[] binaryData) {
    // Puts an x in front of whatever literal the base class builds for the same bytes.
    return "x" + super.getBinaryLiteralString(binaryData);
  }

  /**
   * Only the product name is tested, after trimming, and the version is ignored. The test is
   * case-sensitive: " HSQL Database Engine" is accepted, "hsql" is not, and a null name returns
   * false.
   */
  public boolean supportsProduct(@Nullable String databaseProductName, @NotNull String databaseProductVersion) {
    if (databaseProductName == null) return false;
    if (databaseProductName.trim().startsWith("HSQL")) return true;
    return false;
  }

  @Override
  public boolean supportsInsertDefaultValues() {
    return true;
  }

  @Override
  public SearchPath tryToLoadSearchPath(@NotNull DasDataSource system, @NotNull DatabaseConnection connection) throws SQLException {
    // Selects from a one-row VALUES table so that both session values come back in a single row,
    // read back under the upper-case keys D and S.
    Map<String, Object> rs = DbImplUtil.resultRowAsMap(connection, "select current_catalog d, current_schema s from (values (1))");
    String d = ObjectUtils.tryCast(rs.get("D"), String.class);
    String s = ObjectUtils.tryCast(rs.get("S"), String.class);
    // tryCast gives null for a missing or non-String value, so a null, empty or wrong-typed
    // catalog or schema yields no search path; otherwise the path is database d followed by schema
    // s.
    return StringUtil.isEmpty(s) || StringUtil.isEmpty(d)
           ? null
           : SearchPath.of(ObjectPath.create(d, ObjectKind.DATABASE).append(s, ObjectKind.SCHEMA));
  }

  @Override
  public String sqlSetSearchPath(@NotNull SearchPath path) {
    ObjectPath current = path.getCurrent();
    // Only a schema-kind current entry produces a statement; a current entry of any other kind
    // returns null.
    if (current.kind != ObjectKind.SCHEMA) {
      return null;
    }
    // For a current schema named PUBLIC this gives "set schema " followed by the name as
    // quoteIdentifier renders it.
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
  public boolean supportsAlterColumnDefault() {
    return true;
  }

  @Override
  public @NotNull DatabaseEditorCapabilities.ValuesCapability<DasForeignKey.Deferrability> getSupportedFkDeferrable() {
    return DatabaseEditorCapabilities.ValuesCapability.unsupported(DasForeignKey.Deferrability.class);
  }

  @Override
  public @NotNull DdlBuilder sqlCreateView(@NotNull DdlBuilder builder, @NotNull DasTable view,
                                           @NotNull String definition, @NotNull String checkOption) {
    builder.keywords("CREATE", "VIEW").space();
    builder.qualifiedRef(view);
    JBIterable<? extends DasObject> columns = view.getDasChildren(ObjectKind.COLUMN);
    if (!columns.isEmpty()) {
      builder.symbol("(");
      // offset is the builder length just after "(", so only the first column sees no change in
      // length and gets no separator. Every later column is preceded by ", ", giving for columns
      // A, B and C the list (A, B, C).
      int offset = builder.length();
      for (DasObject column: columns) {
        if (builder.length() != offset) {
          builder.symbol(", ");
        }
        builder.identifier(column);
      }
      builder.symbol(")");
    }
    // Without columns there is no list at all, and the result is CREATE VIEW name AS followed by
    // the definition text.
    builder.space().keyword("AS").space();
    builder.plain(definition);
    return builder;
  }

  @Override
  public @NotNull DdlBuilder sqlDropSequence(@NotNull DdlBuilder builder, @NotNull DasObject sequence, boolean cascade){
    return builder.keywords("DROP", "SEQUENCE").space().qualifiedRef(sequence);
  }

  @Override
  public @NotNull DdlBuilder sqlDropView(@NotNull DdlBuilder builder, @NotNull DasTable view,
                                         boolean cascade) {
    return builder.keywords("DROP", "VIEW").space().qualifiedRef(view);
  }

  @Override
  public boolean supportsAutoIncrement() {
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

  @Override
  public boolean supportsViewDefinition() {
    return true;
  }

  @Override
  public Pair<String, DbImplUtil.ConcatenationProps> sqlViewDefinition(@NotNull DasObject element) {
    // MessageFormat treats a single quote as an escape, so ''{0}'' emits one literal quote on each
    // side of the argument. The name and schema are escaped separately, so O'Brien arrives in the
    // SQL as 'O''Brien'.
    var templateStr = "SELECT VIEW_DEFINITION FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_NAME = ''{0}'' and TABLE_SCHEMA = ''{1}'' ";
    return Pair.create(
      MessageFormat.format(templateStr, escapeLiteral(element.getName()), escapeLiteral(DasUtil.getSchema(element))),
      DbImplUtil.ConcatenationProps.NO_CONCAT
    );
  }

  @Override
  public boolean supportsProcedureDefinition() {
    return true;
  }

  @Override
  public @NotNull Pair<String, DbImplUtil.ConcatenationProps> sqlProcedureDefinition(@NotNull DasRoutine element) {
    // Built the same way as the view query, but matching ROUTINE_NAME and ROUTINE_SCHEMA in
    // INFORMATION_SCHEMA.ROUTINES.
    var templateStr = "SELECT ROUTINE_DEFINITION FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_NAME = ''{0}'' and ROUTINE_SCHEMA = ''{1}'' ";
    return Pair.create(
      MessageFormat.format(templateStr, escapeLiteral(element.getName()), escapeLiteral(DasUtil.getSchema(element))),
      DbImplUtil.ConcatenationProps.NO_CONCAT
    );
  }

  // doubles single quotes so the value stays inside an SQL string literal
  private static String escapeLiteral(@Nullable String value) {
    return value == null ? null : value.replace("'", "''");
  }

  @Override
  public boolean isValidPlainIdentifier(@NotNull String identifier) {
    // charAt(0) requires at least one character. The first character must be a letter, $ or #;
    // later ones may also be digits or _. So "#tmp_1" passes these checks, while "_x" and "1a"
    // fail.
    char c0 = identifier.charAt(0);
    if (!Character.isLetter(c0) && c0 != '$' && c0 != '#') {
      return false;
    }

    for (int i = 1, len = identifier.length(); i < len; ++i) {
      char c = identifier.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#') return false;
    }
    // Passing the character checks is not enough: the base class check must also accept the name.
    return super.isValidPlainIdentifier(identifier);
  }

  @Override
  public @NotNull DdlBuilder qualifiedIdentifier(DdlBuilder builder, @NotNull String identifier,
                                                 @Nullable DasObject object, @NotNull DasObject qualifier) {
    // The qualifier is reduced to its schema object, and only that schema and its name are passed
    // on; the remaining qualifier arguments are null.
    DasObject schema = DasUtil.getSchemaObject(qualifier);
    return builder
      .qualifiedRef(object, identifier, schema, DasUtil.getName(schema), null, null, null, null);
  }


  public boolean supportsCorrelatedSubQuery() {
    return true;
  }

  @Override
  public boolean supportsCommonTableExpression(){
    return true;
  }

  @Override
  public @NotNull DdlBuilder sqlExplainPlan(@NotNull DdlBuilder builder,
                                            @NotNull String statement,
                                            boolean analyze) throws UnsupportedOperationException, IllegalArgumentException {
    // EXPLAIN with analyze is rejected before anything is written, so the builder is left
    // untouched on that path.
    if (analyze) throw new UnsupportedOperationException("HSQLDB does not support EXPLAIN ANALYZE");
    // The plain form is written in lower case and the statement is appended unchanged, for example
    // "explain plan for select 1".
    builder.keywords("explain", "plan", "for").space();
    builder.plain(statement);
    return builder;
  }
}
