/*
 * Describes Cassandra's CQL dialect to the database tooling: its name, Dbms, icon and meta model,
 * which DDL and query features exist, and how select statements, USE statements, qualified names
 * and keyspace lists are built. Features CQL lacks report false from their supports flags, and the
 * matching SQL builders throw UnsupportedOperationException. Select generation runs through the
 * base class, with this class overriding the FROM and column parts and appending ALLOW FILTERING.
 * Keyspaces are handled as schemas: named KEYSPACE, entered with USE and listed from system tables
 * chosen by server version.
 */
package com.intellij.database.dialects.cassandra;

import com.intellij.database.DatabaseMessages;
import com.intellij.database.Dbms;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dialects.DatabaseDialect;
import com.intellij.database.dialects.DialectUtils;
import com.intellij.database.dialects.base.AbstractDatabaseDialect;
import com.intellij.database.dialects.base.TypeHelper;
import com.intellij.database.dialects.cassandra.model.CassMetaModel;
import com.intellij.database.model.DasColumn;
import com.intellij.database.model.DasDataSource;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasRoutine;
import com.intellij.database.model.DasTable;
import com.intellij.database.model.MetaModel;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.meta.BasicMetaModel;
import com.intellij.database.util.Case;
import com.intellij.database.util.Casing;
import com.intellij.database.util.DasUtil;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.DdlBuilder;
import com.intellij.database.util.ObjectPath;
import com.intellij.database.util.SearchPath;
import com.intellij.database.util.Version;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Consumer;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CassandraDialect extends AbstractDatabaseDialect implements DatabaseDialect {
  /**
   * Shared instance; the constructor stays public, so other instances can still be created.
   */
  public static final CassandraDialect INSTANCE = new CassandraDialect();

  public CassandraDialect() {
    super(new TypeHelper.CassandraTypeHelper(), Casing.create(Case.LOWER, Case.EXACT));
  }

  @Override
  @NotNull
  public MetaModel getMetaModel() {
    BasicMetaModel m = CassMetaModel.MODEL;
    return m;
  }

  @Override
  @NotNull
  public String getDisplayName() {
    return "Cassandra";
  }

  @Override
  @NotNull
  public Dbms getDbms() {
    Dbms dbms = Dbms.CASSANDRA;
    return dbms;
  }

  @Override
  @NotNull
  public Icon getIcon() {
    Icon icon = AllIcons.Providers.Cassandra;
    return icon;
  }

  public boolean supportsProduct(@Nullable String databaseProductName, @NotNull String databaseProductVersion) {
    // Case-insensitive substring match; the English locale keeps lowercasing independent of the
    // default locale. For example, "Apache Cassandra" matches. The version is ignored, and a null
    // name returns false.
    return (databaseProductName != null && databaseProductName.toLowerCase(Locale.ENGLISH).contains("cassandra"));
  }

  @Override
  public SearchPath tryToLoadSearchPath(@NotNull DasDataSource system, @NotNull DatabaseConnection connection) throws SQLException {
    // The current keyspace comes from the JDBC connection's schema; a null or empty value yields
    // no search path.
    String schema = connection.getJdbcConnection().getSchema();
    return StringUtil.isEmpty(schema) ? null : SearchPath.of(ObjectPath.create(schema, ObjectKind.SCHEMA));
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
  public boolean supportsAlterColumnDefault() {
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
  @NotNull
  public DdlBuilder sqlCreateView(@NotNull DdlBuilder builder, @NotNull DasTable view, @NotNull String definition, @NotNull String checkOption) {
    // Throws a localized message that names the dialect, since views are not supported here.
    throw new UnsupportedOperationException(DatabaseMessages.message("ddl.error.create.view", new Object[] { getDisplayName() }));
  }

  @Override
  @NotNull
  public DdlBuilder sqlDropView(@NotNull DdlBuilder builder, @NotNull DasTable view, boolean cascade) {
    throw new UnsupportedOperationException(DatabaseMessages.message("ddl.error.drop.view", new Object[] { getDisplayName() }));
  }

  @Override
  public boolean supportsTableDefinition() {
    return true;
  }

  @Override
  @NotNull
  public DdlBuilder sqlDropSequence(@NotNull DdlBuilder builder, @NotNull DasObject sequence, boolean cascade) {
    throw new UnsupportedOperationException(DatabaseMessages.message("ddl.error.drop.sequence", new Object[] { getDisplayName() }));
  }

  @Override
  public boolean supportsViewDefinition() {
    return false;
  }

  @Override
  @NotNull
  public Pair<String, DbImplUtil.ConcatenationProps> sqlViewDefinition(@NotNull DasObject element) {
    // Pairs with supportsViewDefinition returning false; it throws without a message.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean supportsProcedureDefinition() {
    return false;
  }

  @Override
  @NotNull
  public Pair<String, DbImplUtil.ConcatenationProps> sqlProcedureDefinition(@NotNull DasRoutine element) {
    throw new UnsupportedOperationException(DatabaseMessages.message("ddl.error.procedure.definition", new Object[] { getDisplayName() }));
  }

  @Override
  @NotNull
  public DdlBuilder qualifiedIdentifier(@NotNull DdlBuilder builder, @NotNull String identifier, @Nullable DasObject context, @NotNull DasObject qualifier) {
    // The qualifier is reduced to its keyspace (or its catalog) before the reference is built with
    // that object's name.
    DasObject db = getDB(qualifier);
    DdlBuilder result = builder.qualifiedRef(context, identifier, db, DasUtil.getName(db), null, null, null, null);
    return result;
  }

  @Nullable
  private static DasObject getDB(@NotNull DasObject qualifier) {
    DasObject schema = DasUtil.getSchemaObject(qualifier);
    // Prefers the schema when it has a non-empty name and otherwise falls back to the catalog,
    // which may itself be null.
    return (schema != null && !StringUtil.isEmpty(schema.getName())) ? schema : DasUtil.getCatalogObject(qualifier);
  }

  public boolean supportsCorrelatedSubQuery() {
    return false;
  }

  @Override
  public boolean supportsCheckOptionsForViews() {
    return false;
  }

  @Override
  public boolean supportsCommonTableExpression() {
    return false;
  }

  @Override
  public boolean supportsNotNullColumns() {
    return false;
  }

  @Override
  public boolean supportsDefaults() {
    return false;
  }

  @Override
  public boolean supportsUniqueIndices() {
    return false;
  }

  @Override
  public boolean supportsIndexColumnOrdering() {
    return false;
  }

  @Override
  @NotNull
  public DdlBuilder sqlExplainPlan(@NotNull DdlBuilder builder, @NotNull String statement, boolean analyze) {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  @Nullable
  public String getNameForKind(@NotNull ObjectKind kind) {
    // For example, SCHEMA becomes "KEYSPACE"; every other kind uses the base naming.
    return (kind == ObjectKind.SCHEMA) ? "KEYSPACE" : super.getNameForKind(kind);
  }

  @Override
  protected void appendFromTable(DdlBuilder builder, DasTable dasTable) {
    // Emits " FROM " followed by the qualified table reference.
    builder.space().keyword("FROM").space().qualifiedRef(dasTable);
  }

  @Override
  protected void appendColumns(DdlBuilder builder, List<DasColumn> columns) {
    // An empty column list selects all columns with *.
    if (columns.isEmpty()) {
      builder.symbol("*");
    } else {
      DialectUtils.appendColumnList(null, builder, columns);
    } 
  }

  @Override
  public String sqlSetSearchPath(@NotNull SearchPath path) {
    ObjectPath last = path.getCurrent();
    // Only a schema can be entered; for any other kind no USE statement is produced.
    if (last.kind != ObjectKind.SCHEMA) return null; 
    // For example, keyspace ks becomes "use ks", with the name passed through quoteIdentifier.
    return String.format("use %s", new Object[] { quoteIdentifier(last.getDisplayName(), false, false) });
  }

  @Override
  @NotNull
  public DdlBuilder sqlSelectColumns(@NotNull DdlBuilder builder, @NotNull DasTable dasTable, @Nullable DasDataSource system, @Nullable BiConsumer<String, DdlBuilder> appendWhereClause, @Nullable Consumer<DdlBuilder> orderByAppender, @NotNull List<DasColumn> columns, boolean usePaged, int pageSize) {
    // The base class builds the whole statement first, so the clause below lands after everything
    // it wrote.
    super.sqlSelectColumns(builder, dasTable, system, appendWhereClause, orderByAppender, columns, usePaged, pageSize);
    // a filtered select needs ALLOW FILTERING in CQL
    if (appendWhereClause != null) {
      builder.newLine().keywords(new String[] { "ALLOW", "FILTERING" });
    }
    return builder;
  }

  @Override
  public boolean supportsLoadDatabaseList() {
    return true;
  }

  @Override
  @NotNull
  public List<String> tryToLoadDatabaseList(@NotNull DatabaseConnection connection) throws Exception {
    DatabaseMetaData md = connection.getMetaData();
    // Without metadata there is no version to choose a query, so an empty list is returned.
    if (md == null) {
      List list = Collections.emptyList();
      return list;
    } 
    Version version = Version.of(md.getDatabaseProductVersion());
    // keyspaces are listed in system_schema starting with version 3
    String listSchemasQuery = version.isOrGreater(new int[] { 3 }) ? "select keyspace_name from system_schema.keyspaces" : "select keyspace_name from system.schema_keyspaces";
    // Runs the chosen query and collects its rows as strings through the shared result helper.
    List<String> result = DbImplUtil.executeAndGetResult(connection, listSchemasQuery, DbImplUtil.RS_AS_STRING_LIST);
    return result;
  }
}
