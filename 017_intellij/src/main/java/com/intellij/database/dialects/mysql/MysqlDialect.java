/*
 * Describes the MySQL SQL dialect: backtick quoting, lower-case casing, plain-identifier rules,
 * type-name rendering, and DDL for views, routines and EXPLAIN. It also builds and runs the
 * queries that fetch view, routine and table definitions, table status, the current database and
 * the database list over a live connection. Most metadata queries and qualified references use the
 * database chosen by getDB, which is the schema when it has a name and otherwise the catalog.
 * Loading methods first build SQL text, either with a DdlBuilder bound to this dialect or by
 * string formatting, then run it through DbImplUtil helpers or SmartStatements.
 */
package com.intellij.database.dialects.mysql;

import com.intellij.database.DatabaseMessages;
import com.intellij.database.Dbms;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dataSource.connection.statements.SmartStatements;
import com.intellij.database.dataSource.connection.statements.StandardExecutionMode;
import com.intellij.database.dataSource.connection.statements.StandardResultsProcessors;
import com.intellij.database.dialects.DatabaseDialect;
import com.intellij.database.dialects.DialectUtils;
import com.intellij.database.dialects.base.AbstractDatabaseDialect;
import com.intellij.database.dialects.base.TypeHelper;
import com.intellij.database.dialects.mysql.model.MysqlMetaModel;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MysqlDialect extends AbstractDatabaseDialect implements DatabaseDialect {
  /**
   * A ready-made instance that callers can reuse instead of constructing their own.
   */
  public static final MysqlDialect INSTANCE = new MysqlDialect();

  public MysqlDialect() {
    // Type mapping is delegated to the MySQL type helper, and both casing arguments are lower
    // case.
    super(new TypeHelper.MySQLTypeHelper(), Casing.create(Case.LOWER, Case.LOWER));
  }

  @Override
  @NotNull
  public MetaModel getMetaModel() {
    return MysqlMetaModel.MODEL;
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return "MySQL";
  }

  @NotNull
  @Override
  public Dbms getDbms() {
    return Dbms.MYSQL;
  }

  @Override
  @NotNull
  public Icon getIcon() {
    return AllIcons.Providers.Mysql;
  }

  @Override
  public char closeQuote() {
    return '`';
  }

  @Override
  public char openQuote() {
    return '`';
  }

  @Override
  @Nullable
  public String getNameForKind(@NotNull ObjectKind kind) {
    // Scheduled events are called EVENT in MySQL DDL; every other kind keeps the base class's
    // name.
    if (kind == ObjectKind.SCHEDULED_EVENT) {
      return "EVENT";
    }
    return super.getNameForKind(kind);
  }

  @Override
  public boolean isValidPlainIdentifier(@NotNull String identifier) {
    // The empty check runs before charAt(0), so "" returns false instead of throwing; "1abc" also
    // fails here because it does not start with a letter.
    if (identifier.isEmpty() || !Character.isLetter(identifier.charAt(0))) {
      return false;
    }

    // Each character must be a letter, digit, '_' or '$', and '#' is accepted only after the first
    // position, so "a#b" passes this loop while "a-b" fails; a name that passes can still be
    // rejected by the base class.
    for (int i = 0, len = identifier.length(); i < len; i++) {
      char c = identifier.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && !(i > 0 && c == '#')) {
        return false;
      }
    }
    return super.isValidPlainIdentifier(identifier);
  }

  @NotNull
  @Override
  public DdlBuilder sqlCreateView(@NotNull DdlBuilder builder,
                                  @NotNull DasTable view,
                                  @NotNull String definition,
                                  @NotNull String checkOption) {
    // Produces CREATE OR REPLACE VIEW <qualified view> AS <definition>; a non-empty checkOption
    // such as CASCADED adds WITH CASCADED CHECK OPTION.
    builder.keywords("CREATE", "OR", "REPLACE", "VIEW").space();
    builder.qualifiedRef(view).space();
    builder.keyword("AS").space();
    builder.plain(definition).space();
    if (!checkOption.isEmpty()) {
      builder.keyword("WITH").space().plain(checkOption).space().keywords("CHECK", "OPTION");
    }
    return builder;
  }

  @NotNull
  @Override
  public DdlBuilder sqlDropView(@NotNull DdlBuilder builder, @NotNull DasTable view, boolean cascade) {
    return DialectUtils.getDropViewSQL(builder, view, cascade);
  }

  @Override
  public boolean supportsViewDefinition() {
    return true;
  }

  @Override
  public boolean supportsCheckOptionsForViews() {
    return true;
  }

  @Override
  public Pair<String, DbImplUtil.ConcatenationProps> sqlViewDefinition(@NotNull DasObject element) {
    // Reads the view text from information_schema.views by view name and the getDB database name,
    // with both values passed through escapeStr before they go inside the quotes.
    return Pair.create("SELECT view_definition FROM information_schema.views " +
                       "WHERE table_name = '" + DbImplUtil.escapeStr(element.getName()) + "' " +
                       "AND table_schema = '" + DbImplUtil.escapeStr(getDBName(element)) + "'",
                       DbImplUtil.ConcatenationProps.NO_CONCAT);
  }

  @Override
  public boolean supportsAlterColumnDefault() {
    return true;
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
  public boolean supportsSystemViewDefinition() {
    return false;
  }

  @Override
  public boolean supportsProcedureDefinition() {
    return true;
  }

  @NotNull
  @Override
  public Pair<String, DbImplUtil.ConcatenationProps> sqlProcedureDefinition(@NotNull DasRoutine element) {
    // Same lookup as for views, but against information_schema.routines, matched by routine name
    // and the schema resolved by getDB.
    return Pair.create("SELECT routine_definition FROM information_schema.routines " +
                       "WHERE routine_name = '" + DbImplUtil.escapeStr(element.getName()) + "' " +
                       "AND routine_schema = '" + DbImplUtil.escapeStr(getDBName(element)) + "'",
                       DbImplUtil.ConcatenationProps.NO_CONCAT);
  }

  @NotNull
  @Override
  public String tryToLoadProcedureDefinition(@NotNull DasRoutine procedure,
                                             @NotNull DatabaseConnection connection
  ) throws Exception {
    // The routine kind's enum constant name becomes the object keyword verbatim, giving SHOW
    // CREATE <kind> <qualified name>.
    String type = procedure.getRoutineKind().name();
    String query = new DdlBuilder().withDialect(this).qualifyReferences(true)
      .keywords("SHOW", "CREATE", type).space().qualifiedRef(procedure)
      .getStatement();
    // The statement runs as a query, and the result set is turned into the returned string by the
    // transformer below.
    return SmartStatements.poweredBy(connection).simple().noisy()
      .execute(query, StandardExecutionMode.QUERY, StandardResultsProcessors.resultsTransformer(rs -> {
        // When no row comes back, a SQL comment placeholder is returned instead of an exception
        // being raised.
        if (!rs.next()) return "-- failed to load definition";
        // the third column of SHOW CREATE holds the routine's DDL
        DdlBuilder builder = new DdlBuilder().withDialect(this).qualifyReferences(true).splitStatements(true);
        // The script begins with a DROP for the routine and then the fetched CREATE text as a
        // separate statement, so running it replaces the routine; splitStatements keeps the two
        // apart until sqlConcat joins them.
        sqlDropProcedure(builder, procedure).newStatement().plain(rs.getString(3));
        return DialectUtils.sqlConcat(builder.getStatements());
      }, ""));
  }

  public boolean supportsProduct(@Nullable String name, @NotNull String version) {
    // The name is trimmed and lower-cased under the English locale, so case mapping does not
    // depend on the default locale; " MySQL " with "5.7.30" matches, and any version not starting
    // with "5" does not.
    return name != null && name.trim().toLowerCase(Locale.ENGLISH).startsWith("mysql") && version.startsWith("5");
  }

  @NotNull
  @Override
  public DdlBuilder sqlDropProcedure(@NotNull DdlBuilder builder, @NotNull DasRoutine procedure) {
    // Delegates to the shared helper, always passing true as the flag.
    return DialectUtils.sqlDropProcedure(builder, procedure, true);
  }

  @NotNull
  @Override
  public DatabaseEditorCapabilities.ValuesCapability<DasForeignKey.Deferrability> getSupportedFkDeferrable() {
    // Reports foreign-key deferrability as unsupported, so no deferrable values are offered.
    return DatabaseEditorCapabilities.ValuesCapability.unsupported(DasForeignKey.Deferrability.class);
  }

  @NotNull
  @Override
  public String getTypeName(@NotNull DataType dataType) {
    // jdbc type codes below are java.sql.Types values
    if (dataType.jdbcType == 0) return dataType.getSpecification();

    // Jdbc code 0 means no code is set, so the stored specification is returned unchanged.
    String typeName = dataType.typeName;
    int jdbcType = dataType.jdbcType;
    int precision = dataType.getPrecision();
    int scale = dataType.getScale();

    // A shortcut fires only when the name, jdbc code, precision and scale all match exactly:
    // DOUBLE with precision 22 and scale 0 gives "double", but DOUBLE with precision 10 falls
    // through to the base class.
    if ("DOUBLE".equals(typeName) && jdbcType == 8 && precision == 22 && scale == 0) {
      return "double";
    }
    if ("MEDIUMINT".equals(typeName) && jdbcType == 4 && precision == 7 && scale == 0) {
      return "mediumint";
    }
    if ("MEDIUMINT UNSIGNED".equals(typeName) && jdbcType == 4 && precision == 7 && scale == 0) {
      return "mediumint unsigned";
    }
    if ("MEDIUMBLOB".equals(typeName) && jdbcType == -4 && precision == 16777215 && scale == 0) {
      return "mediumblob";
    }
    if ("TINYBLOB".equals(typeName) && jdbcType == -2 && precision == 255 && scale == 0) {
      return "tinyblob";
    }
    if ("DATETIME".equals(typeName) && jdbcType == 93 && precision == 19 && scale == 0) {
      return "datetime";
    }
    // If the source type name ends in "unsigned" (ignoring case) and the base result does not, the
    // word is appended; for example "INT UNSIGNED" rendered as "int" becomes "int unsigned".
    String result = super.getTypeName(dataType);
    String unsigned = "unsigned";
    return StringUtil.endsWithIgnoreCase(typeName, unsigned) && !StringUtil.endsWithIgnoreCase(result, unsigned)
           ? result + " " + unsigned : result;
  }

  @NotNull
  @Override
  public DdlBuilder sqlDropSequence(@NotNull DdlBuilder builder, @NotNull DasObject sequence, boolean cascade) {
    // Always throws, with a bundle message that includes the display name.
    throw new UnsupportedOperationException(DatabaseMessages.message("ddl.error.drop.sequence", getDisplayName()));
  }

  @Override
  public boolean supportsTableDefinition() {
    return true;
  }

  @Override
  @NotNull
  public Pair<String, DbImplUtil.ConcatenationProps> sqlTableDefinition(@NotNull DasObject element) {
    DdlBuilder builder = new DdlBuilder().withDialect(this).qualifyReferences(true);
    // The name is qualified through this dialect before it goes after SHOW CREATE TABLE.
    return Pair.create("SHOW CREATE TABLE " + builder.qualifiedRef(element).getStatement(),
                       DbImplUtil.ConcatenationProps.NO_CONCAT);
  }

  @Override
  public boolean supportsTableInfo() {
    return true;
  }

  @NotNull
  @Override
  public Map<String, Object> tryToLoadTableInfo(@NotNull DbTable element,
                                                @NotNull DatabaseConnection connection
  ) throws Exception {
    // Backticks in the database name are doubled to fit inside the backtick-quoted identifier, and
    // the table name is escaped for the LIKE string. The four status columns are returned under
    // the keys rows, engine, collation and created.
    return DbImplUtil.resultRowAsMap(connection, String.format("show table status from `%s` like '%s'",
                                                               getDBName(element).replace("`", "``"),
                                                               DbImplUtil.escapeStr(element.getName())),
                                     "TABLE_ROWS", "rows",
                                     "ENGINE", "engine",
                                     "TABLE_COLLATION", "collation",
                                     "CREATE_TIME", "created");
  }

  @NotNull
  @Override
  public String tryToLoadTableDefinition(@NotNull DasTable table,
                                         @NotNull DatabaseConnection connection
  ) throws Exception {
    Dbms dbms = connection.getDbms();
    Pair<String, DbImplUtil.ConcatenationProps> definition = sqlTableDefinition(table);
    // Column 2 of the SHOW CREATE TABLE result holds the CREATE TABLE text; column 1 holds the
    // table name.
    return DbImplUtil
      .concatStringResults(connection, dbms, definition.first, 2, definition.second);
  }

  @Override
  public SearchPath tryToLoadSearchPath(@NotNull DasDataSource system, @NotNull DatabaseConnection connection)
    throws SQLException {
    Dbms dbms = connection.getDbms();
    // database() returns the connection's current default database; a null or empty result yields
    // a null search path.
    String dbName = DbImplUtil.concatStringResults(connection, dbms, "select database()", 1,
                                                   DbImplUtil.ConcatenationProps.NO_CONCAT);
    return StringUtil.isEmpty(dbName) ? null : SearchPath.of(ObjectPath.create(dbName, ObjectKind.SCHEMA));
  }

  @Override
  public String sqlSetSearchPath(@NotNull SearchPath path) {
    ObjectPath current = path.getCurrent();
    // Only a schema can become a USE target; any other current kind yields null, so no statement
    // is produced.
    if (current.kind != ObjectKind.SCHEMA) return null;
    // Builds USE followed by the schema's display name, passed through quoteIdentifier.
    return String.format("use %s", quoteIdentifier(current.getDisplayName(), false, false));
  }

  @Override
  public boolean supportsAutoIncrement() {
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

  @NotNull
  private static String getDBName(@NotNull DasObject qualifier) {
    return DasUtil.getName(getDB(qualifier));
  }

  // the schema when it has a name, otherwise the catalog
  @Nullable
  private static DasObject getDB(@NotNull DasObject qualifier) {
    DasObject schema = DasUtil.getSchemaObject(qualifier);
    return schema != null && !StringUtil.isEmpty(schema.getName()) ? schema : DasUtil.getCatalogObject(qualifier);
  }

  @NotNull
  @Override
  public DdlBuilder qualifiedIdentifier(DdlBuilder b,
                                        @NotNull String identifier,
                                        @Nullable DasObject element,
                                        @NotNull DasObject qualifier) {
    DasObject db = getDB(qualifier);
    // The identifier is qualified by the database from getDB and its name; the four trailing
    // qualifier slots are passed as null.
    return b.qualifiedRef(element, identifier, db, DasUtil.getName(db), null, null, null, null);
  }

  public boolean supportsCorrelatedSubQuery() {
    return true;
  }

  @NotNull
  @Override
  public String getBinaryLiteralString(@NotNull byte[] binaryData) {
    // Binary data is written as 0x followed by the hex digits from toHexString.
    return "0x" + DialectUtils.toHexString(binaryData);
  }

  @Override
  public boolean supportsCommonTableExpression() {
    return true;
  }

  @NotNull
  @Override
  public DdlBuilder sqlExplainPlan(@NotNull DdlBuilder builder, @NotNull String statement, boolean analyze)
    throws UnsupportedOperationException, IllegalArgumentException
  {
    // Analyze is rejected before anything is appended, so the builder is left unchanged when this
    // throws.
    if (analyze) {
      throw new UnsupportedOperationException("MYSQL does not support EXPLAIN ANALYZE");
    }
    // Emits EXPLAIN EXTENDED followed by the statement text exactly as given.
    builder.keywords("explain", "extended").space();
    builder.plain(statement);
    return builder;
  }

  @Override
  public boolean supportsLoadDatabaseList() {
    return true;
  }

  @NotNull
  @Override
  public List<String> tryToLoadDatabaseList(@NotNull DatabaseConnection connection) throws SQLException {
    // Each SHOW DATABASES row is collected into a list of strings by RS_AS_STRING_LIST.
    return DbImplUtil.executeAndGetResult(connection, "SHOW DATABASES", DbImplUtil.RS_AS_STRING_LIST);
  }
}
