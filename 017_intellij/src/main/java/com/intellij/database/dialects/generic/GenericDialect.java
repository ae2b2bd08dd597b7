/*
 * Describes a SQL dialect that reports its DBMS as unknown: it names types from JDBC type codes,
 * reads the search path from the live connection, and reports most optional features as
 * unsupported. The DDL, definition and explain-plan builders throw UnsupportedOperationException
 * instead of producing SQL. Row limits are the exception, because they depend on the data source's
 * actual DBMS. getPlaceForLimit decides where the limit goes and appendLimit writes it, both keyed
 * on the two sets below and a few single products. A registry switch can turn limits off.
 */
package com.intellij.database.dialects.generic;

import com.intellij.database.DatabaseMessages;
import com.intellij.database.Dbms;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dialects.base.AbstractDatabaseDialect;
import com.intellij.database.dialects.base.TypeHelper;
import com.intellij.database.dialects.generic.model.GenericMetaModel;
import com.intellij.database.model.DasDataSource;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasRoutine;
import com.intellij.database.model.DasTable;
import com.intellij.database.model.DataType;
import com.intellij.database.model.MetaModel;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.meta.BasicMetaModel;
import com.intellij.database.util.Case;
import com.intellij.database.util.Casing;
import com.intellij.database.util.DasUtil;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.DdlBuilder;
import com.intellij.database.util.JdbcUtil;
import com.intellij.database.util.ObjectPath;
import com.intellij.database.util.SearchPath;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;

import icons.DatabaseIcons;

import java.sql.SQLException;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenericDialect extends AbstractDatabaseDialect {
  /**
   * Shared instance for callers that need this dialect without constructing one; the constructor
   * stays public, so other instances can still be created.
   */
  public static final GenericDialect INSTANCE = new GenericDialect();

  /**
   * Dialects that don't support SQL92 {@code SELECT ... TOP ... FROM ...} type queries,
   * but support {@code SELECT ... FROM ... LIMIT ...}.
   */
  public static final Set<Dbms> DEFAULT_LIMIT_DBS = ContainerUtil.newLinkedHashSet(
    Dbms.REDSHIFT, Dbms.VERTICA, Dbms.MARIADB,
    Dbms.PRESTO, Dbms.INFORMIX, Dbms.IMPALA, Dbms.NETEZZA,
    Dbms.PHOENIX, Dbms.HIVE, Dbms.SNOWFLAKE
  );

  /**
   * Dialects that only support SQL92 {@code SELECT ... TOP ... FROM ...} type queries
   * without {@code LIMIT}s (that's why they are in a separate set).
   */
  public static final Set<Dbms> TOP_LIMIT_DBS = ContainerUtil.newLinkedHashSet(
    Dbms.TERADATA, Dbms.OPENEDGE, Dbms.FRONTBASE
  );

  public GenericDialect() {
    // The type helper returns null for every code, length, precision and scale, so no name is ever
    // derived from those numbers here; both casing arguments are MIXED.
    super(new TypeHelper() {
      @Override
      public String getTypeName(int code, int length, int precision, int scale) {
        return null;
      }
    }, Casing.create(Case.MIXED, Case.MIXED));
  }

  @Override
  @NotNull
  public MetaModel getMetaModel() {
    return GenericMetaModel.MODEL;
  }

  @Override
  @NotNull
  public Dbms getDbms() {
    return Dbms.UNKNOWN;
  }

  @Override
  @NotNull
  public String getTypeName(@NotNull DataType dataType) {
    // A jdbcType of 0, the java.sql.Types code for NULL, falls back to the type's own
    // specification text; any other code goes through JdbcUtil, and the assert states that one of
    // the two must yield a name.
    String jdbcTypeName = dataType.jdbcType == 0 ? dataType.getSpecification() : JdbcUtil.getJdbcTypeName(dataType);
    assert jdbcTypeName != null;
    return jdbcTypeName;
  }

  @Override
  public ObjectKind getSearchPathObjectKind() {
    // Null means no object kind is bound to the search path for this dialect.
    return null;
  }

  @Override
  public SearchPath tryToLoadSearchPath(@NotNull DasDataSource system, @NotNull DatabaseConnection connection) throws SQLException {
    // The path is built from the JDBC catalog and schema. For example, catalog shop and schema
    // sales give database shop then schema sales. A null schema gives a path holding just the
    // database, and a null catalog is replaced by an empty name.
    try {
      String catalog = connection.getJdbcConnection().getCatalog();
      String schema = connection.getJdbcConnection().getSchema();
      if (schema == null && catalog == null) return null;
      ObjectPath path = ObjectPath.create(StringUtil.notNullize(catalog), ObjectKind.DATABASE);
      return schema == null ? SearchPath.of(path) : SearchPath.of(path.append(schema, ObjectKind.SCHEMA));
    }
    catch (SQLException | RuntimeException ignore) {
      // SQLException and runtime failures from the driver are swallowed, so callers get null, just
      // as when both catalog and schema are null, despite the throws clause.
      return null;
    }
  }

  @Override
  public boolean isValidPlainIdentifier(@NotNull String identifier) {
    // Identifiers that start with an underscore, such as _id, are rejected even if the base rules
    // would accept them.
    return !identifier.startsWith("_") && super.isValidPlainIdentifier(identifier);
  }

  public boolean supportsCorrelatedSubQuery() {
    return false;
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

  /**
   * Returns false for any product name and version, so this dialect never claims a product from
   * connection metadata.
   */
  public boolean supportsProduct(@Nullable String databaseProductName, @NotNull String databaseProductVersion) {
    return false;
  }

  @NotNull
  @Override
  public String getDisplayName() {
    // Also embedded in every UnsupportedOperationException message below, so a subclass that
    // overrides it changes those messages too.
    return "<Generic>";
  }


  @Override
  public boolean supportsAlterColumnNull() {
    return false;
  }

  @Override
  public boolean supportsAlterColumnType() {
    return false;
  }

  @Override
  public boolean supportsAlterColumnDefault() {
    return false;
  }

  @Override
  @NotNull
  public DdlBuilder sqlCreateView(@NotNull DdlBuilder builder, @NotNull DasTable view, @NotNull String definition, @NotNull String checkOption) {
    // Callers are expected to check the matching supports method first; these builders never write
    // SQL.
    throw new UnsupportedOperationException(DatabaseMessages.message("ddl.error.create.view", getDisplayName()));
  }

  @Override
  @NotNull
  public DdlBuilder sqlDropView(@NotNull DdlBuilder builder, @NotNull DasTable view, boolean cascade) {
    throw new UnsupportedOperationException(DatabaseMessages.message("ddl.error.drop.view", getDisplayName()));
  }

  @Override
  @NotNull
  public DdlBuilder sqlDropSequence(@NotNull DdlBuilder builder, @NotNull DasObject sequence, boolean cascade) {
    throw new UnsupportedOperationException(DatabaseMessages.message("ddl.error.drop.sequence", getDisplayName()));
  }

  @Override
  public boolean supportsViewDefinition() {
    return false;
  }

  @Override
  public Pair<String, DbImplUtil.ConcatenationProps> sqlViewDefinition(@NotNull DasObject element) {
    throw new UnsupportedOperationException(DatabaseMessages.message("ddl.error.view.definition", getDisplayName()));
  }

  @Override
  public boolean supportsProcedureDefinition() {
    return false;
  }

  @NotNull
  @Override
  public Pair<String, DbImplUtil.ConcatenationProps> sqlProcedureDefinition(@NotNull DasRoutine element) {
    throw new UnsupportedOperationException(DatabaseMessages.message("ddl.error.procedure.definition", getDisplayName()));
  }

  @NotNull
  @Override
  public Icon getIcon() {
    return DatabaseIcons.Sql;
  }

  @Override
  @NotNull
  public DdlBuilder qualifiedIdentifier(DdlBuilder builder, @NotNull String identifier, @Nullable DasObject object, @NotNull DasObject qualifier) {
    // The qualifier is reduced to its schema object, whose name is the only qualification passed
    // on; the four trailing arguments are null.
    DasObject schema = DasUtil.getSchemaObject(qualifier);
    return builder.qualifiedRef(object, identifier, schema, DasUtil.getName(schema), null, null, null, null);
  }

  @Override
  public boolean supportsCommonTableExpression() {
    return false;
  }

  @NotNull
  @Override
  public DdlBuilder sqlExplainPlan(@NotNull DdlBuilder builder, @NotNull String statement, boolean analyze)
    throws UnsupportedOperationException, IllegalArgumentException {
    // Always throws, whatever the statement or analyze flag.
    throw new UnsupportedOperationException("not implemented yet");
  }

  @NotNull
  @Override
  protected LimitPlace getPlaceForLimit(@Nullable DasDataSource system) {
    // A null system leaves dialect null, which no set contains, so it falls through to BEGIN.
    // Members of DEFAULT_LIMIT_DBS and FILEMAKER get END, TIBERO gets BOTH, and everything else
    // gets BEGIN. For example, SNOWFLAKE maps to END and TERADATA to BEGIN.
    Dbms dialect = system != null ? system.getDbms() : null;
    LimitPlace place = DEFAULT_LIMIT_DBS.contains(dialect) || dialect == Dbms.FILEMAKER ? LimitPlace.END :
                       dialect == Dbms.TIBERO ? LimitPlace.BOTH : LimitPlace.BEGIN;
    assert place != null;
    return place;
  }

  @NotNull
  @Override
  protected DdlBuilder appendLimit(@NotNull DdlBuilder builder, @Nullable DasDataSource system, int rows) {

    // Unlike getPlaceForLimit, a null system maps to UNKNOWN here; both cases end in the default
    // branch. When the registry switch is off, the builder is returned untouched before any DBMS
    // check.
    Dbms dialect = system != null ? system.getDbms() : Dbms.UNKNOWN;

    //noinspection ConstantConditions
    if (!shouldUseLimit()) return builder;

    // The branches are tried in order. DEFAULT_LIMIT_DBS uses the inherited LIMIT, TOP_LIMIT_DBS
    // writes TOP, INGRES writes FIRST, TIBERO uses a row-number limit, FILEMAKER uses fetch-first,
    // and any other DBMS gets no limit at all. For example, TERADATA with rows 10 calls
    // top(builder, "TOP", 10).
    DdlBuilder res = DEFAULT_LIMIT_DBS.contains(dialect) ? super.appendLimit(builder, system, rows) :
                     TOP_LIMIT_DBS.contains(dialect) ? top(builder, "TOP", rows) :
                     dialect == Dbms.INGRES ? top(builder, "FIRST", rows) :
                     dialect == Dbms.TIBERO ? rowNumLimit(builder, rows) :
                     dialect == Dbms.FILEMAKER ? fetchFirst(builder, rows) :
                     builder;

    assert res != null;
    return res;
  }

  private static boolean shouldUseLimit() {
    // The key defaults to true when unset; turning it off disables limits for every DBMS, but
    // leaves getPlaceForLimit unchanged.
    return Registry.is("database.generic_dialect.limit", true);
  }
}
