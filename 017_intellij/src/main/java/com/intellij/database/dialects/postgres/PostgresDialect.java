/*
 * Supplies PostgreSQL-specific behavior for the database tooling: capability flags, rendering of
 * type names and identifiers, DDL text appended to a caller's DdlBuilder, and SQL that reads
 * catalog data over a DatabaseConnection (row estimates, search path, database list, and view,
 * routine and sequence definitions). The class declares no instance fields, and one shared
 * INSTANCE is exposed. @NotNull parameters and results are checked, and a failed check calls
 * reportNullViolation with an index that selects the message and the exception type.
 * tryToLoadProcedureDefinition first asks the server for the whole definition on 8.4 or later, and
 * otherwise assembles CREATE OR REPLACE FUNCTION text from pg_proc columns.
 */
package com.intellij.database.dialects.postgres;

import com.google.common.collect.Iterables;
import com.intellij.database.Dbms;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dataSource.connection.statements.ClosableResultsProducer;
import com.intellij.database.dataSource.connection.statements.SmartStatements;
import com.intellij.database.dataSource.connection.statements.StandardExecutionMode;
import com.intellij.database.dataSource.connection.statements.StandardResultsProcessors;
import com.intellij.database.dialects.DatabaseDialect;
import com.intellij.database.dialects.DialectUtils;
import com.intellij.database.dialects.PostgresDialectHelper;
import com.intellij.database.dialects.base.AbstractDatabaseDialect;
import com.intellij.database.dialects.base.TypeHelper;
import com.intellij.database.dialects.postgres.model.PgDefType;
import com.intellij.database.dialects.postgres.model.PgMetaModel;
import com.intellij.database.model.DasArgument;
import com.intellij.database.model.DasDataSource;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasRoutine;
import com.intellij.database.model.DasTable;
import com.intellij.database.model.DasUserDefinedType;
import com.intellij.database.model.DataType;
import com.intellij.database.model.MetaModel;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.meta.BasicMetaModel;
import com.intellij.database.model.properties.DataTypeFactory;
import com.intellij.database.psi.DbTable;
import com.intellij.database.util.Case;
import com.intellij.database.util.Casing;
import com.intellij.database.util.DasUtil;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.DdlBuilder;
import com.intellij.database.util.JdbcUtil;
import com.intellij.database.util.ObjectPath;
import com.intellij.database.util.SearchPath;
import com.intellij.database.util.Version;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.JBIterable;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PostgresDialect extends AbstractDatabaseDialect implements DatabaseDialect {
  /**
   * Shared dialect object; the class itself holds only static fields, so one instance can serve
   * every caller.
   */
  public static final PostgresDialect INSTANCE = new PostgresDialect();

  /**
   * Scale at which getTypeName prints TIME and TIMESTAMP names without a "(n)" suffix.
   */
  private static final int FRACTIONAL_SECONDS_PRECISION_MAX = 6;

  protected PostgresDialect() {
    // Gives the base dialect a Postgres type helper and a casing built from Case.LOWER and
    // Case.EXACT, which the inherited identifier handling works from.
    super(new TypeHelper.PostgresTypeHelper(), Casing.create(Case.LOWER, Case.EXACT));
  }

  @Override
  public @NotNull MetaModel getMetaModel() {
    // If the static model is null, index 0 makes reportNullViolation throw IllegalStateException
    // naming getMetaModel.
    BasicMetaModel model = PgMetaModel.MODEL;
    if (model == null) {
      reportNullViolation(0);
    }
    return model;
  }

  @Override
  public @NotNull Dbms getDbms() {
    Dbms dbms = Dbms.POSTGRES;
    if (dbms == null) {
      reportNullViolation(1);
    }
    return dbms;
  }

  @Override
  public @NotNull Icon getIcon() {
    Icon icon = AllIcons.Providers.Postgresql;
    if (icon == null) {
      reportNullViolation(2);
    }
    return icon;
  }

  @Override
  public @NotNull String getDisplayName() {
    if ("PostgreSQL" == null) {
      reportNullViolation(3);
    }
    return "PostgreSQL";
  }

  @Override
  public boolean hasRowId(@Nullable DasDataSource dataSource) {
    // A null data source gives false, and so does one whose Dbms is the REDSHIFT constant; any
    // other data source reports a row id, which appendRowId supplies.
    return dataSource != null && dataSource.getDbms() != Dbms.REDSHIFT;
  }

  @Override
  protected @NotNull DdlBuilder appendRowId(@NotNull DdlBuilder builder, @Nullable DasDataSource dataSource) {
    if (builder == null) {
      reportNullViolation(59);
    }
    // Appends ", CTID" so the row identifier column follows columns the builder already holds; the
    // result of the chain is what gets returned.
    DdlBuilder builder1 = builder.symbol(",").space().literal("CTID");
    if (builder1 == null) {
      reportNullViolation(60);
    }
    return builder1;
  }

  @Override
  public String getBinaryLiteralString(byte @NotNull [] binaryData) {
    if (binaryData == null) {
      reportNullViolation(4);
    }
    // Inside an E'' string the doubled backslash reads as one, so the server sees the \x prefix
    // before the hex digits from DialectUtils.toHexString; an empty array gives E'\\x' with no
    // digits.
    return "E'\\\\x" + DialectUtils.toHexString(binaryData) + "'";
  }

  public boolean supportsProduct(@Nullable String databaseProductName, @NotNull String databaseProductVersion) {
    //noinspection ConstantValue
    if (databaseProductVersion == null) {
      // The version is only null-checked; acceptance depends on the product name alone.
      reportNullViolation(5);
    }
    if (databaseProductName == null) return false;
    // Lowercasing with Locale.ENGLISH keeps locale case rules out of the match, so " PostgreSQL "
    // trims and lowercases to "postgresql" and is accepted, while a null name returns false.
    return databaseProductName.trim().toLowerCase(Locale.ENGLISH).startsWith("postgresql");
  }

  @Override
  public @NotNull String getTypeName(@NotNull DataType dataType) {
    if (dataType == null) {
      reportNullViolation(6);
    }
    // A jdbcType of 0 skips all JDBC-based naming below and returns the type's own specification
    // text.
    if (dataType.jdbcType == 0) {
      String specification = dataType.getSpecification();
      if (specification == null) {
        reportNullViolation(7);
      }
      return specification;
    }
    String typeName = dataType.typeName;
    int jdbcType = dataType.jdbcType;
    // BIT named "bool" and BIGINT named "oid" keep their native names instead of whatever the base
    // class would print for those JDBC codes.
    if (jdbcType == Types.BIT && "bool".equals(typeName)) {
      if ("bool" == null) {
        reportNullViolation(8);
      }
      return "bool";
    }
    if (jdbcType == Types.BIGINT && "oid".equals(typeName)) {
      if ("oid" == null) {
        reportNullViolation(9);
      }
      return "oid";
    }
    // The scale serves as fractional-seconds precision: a TIMESTAMP with scale 3 gets the JDBC
    // type name plus "(3)", scale 6 gets no suffix, and scale 0 gets "(0)".
    if (jdbcType == Types.TIME || jdbcType == Types.TIMESTAMP) {
      int fractionalSecondsPrecision = dataType.getScale();
      String jdbcTypeSpec = JdbcUtil.getJdbcTypeName(dataType, false) +
                            (fractionalSecondsPrecision != FRACTIONAL_SECONDS_PRECISION_MAX ? "(" + fractionalSecondsPrecision + ")" : "");
      if (jdbcTypeSpec == null) {
        reportNullViolation(10);
      }
      return jdbcTypeSpec;
    }
    if (jdbcType == Types.NUMERIC) {
      // Length 131089 yields bare "numeric"; otherwise precision 10 with scale 2 gives
      // "numeric(10, 2)", and precision 8 with scale 0 gives "numeric(8)".
      String numeric = "numeric" + (dataType.getLength() == 131089 ? "" : "(" + dataType.getPrecision() + (dataType.getScale() == 0 ? "" : ", " + dataType.getScale()) + ")");
      if (numeric == null) {
        reportNullViolation(11);
      }
      return numeric;
    }
    // Every other JDBC type is named by the base dialect.
    String superTypeName = super.getTypeName(dataType);
    if (superTypeName == null) {
      reportNullViolation(12);
    }
    return superTypeName;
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
  public @NotNull DdlBuilder sqlDropProcedure(@NotNull DdlBuilder builder, @NotNull DasRoutine procedure) {
    if (builder == null) {
      reportNullViolation(13);
    }
    if (procedure == null) {
      reportNullViolation(14);
    }
    // The routine kind's enum constant name becomes the object keyword after DROP, so the text
    // depends on how that enum's constants are spelled.
    String type = procedure.getRoutineKind().name();
    builder.keyword("DROP").space().keyword(type);
    builder.space();
    builder.qualifiedRef(procedure).symbol("(");
    boolean first = true;
    // Only IN and INOUT parameter types go into the signature, because PostgreSQL identifies a
    // routine by its input types; for f(a IN, b OUT, c INOUT) the list holds the types of a and c.
    for (DasArgument arg : DasUtil.getParameters(procedure)) {
      DasArgument.Direction direction = arg.getArgumentDirection();
      if (direction == DasArgument.Direction.IN || direction == DasArgument.Direction.INOUT) {
        // The first flag puts ", " between types only, never before the first; with no input
        // parameters the output ends in "()".
        if (first) first = false; else builder.symbol(",").space();
        builder.type(arg);
      }
    }
    builder.symbol(")");
    if (builder == null) {
      reportNullViolation(15);
    }
    return builder;
  }

  @Override
  public boolean supportsCheckOptionsForViews() {
    return false;
  }

  @Override
  public boolean supportsAutoIncrement() {
    return true;
  }

  @Override
  public boolean supportsEmptyTables() {
    return true;
  }

  public boolean supportsMultipleRowInserts() {
    return true;
  }

  @Override
  public boolean supportsInsertInto() {
    return true;
  }

  @Override
  public @NotNull DdlBuilder sqlCreateView(@NotNull DdlBuilder builder,
                                           @NotNull DasTable view,
                                           @NotNull String definition,
                                           @NotNull String checkOption) {
    if (builder == null) {
      reportNullViolation(16);
    }
    if (view == null) {
      reportNullViolation(17);
    }
    if (definition == null) {
      reportNullViolation(18);
    }
    if (checkOption == null) {
      reportNullViolation(19);
    }
    // checkOption is not used; the output is CREATE OR REPLACE VIEW, the qualified name, AS, and
    // the definition text exactly as given.
    builder.keywords("CREATE", "OR", "REPLACE", "VIEW").space()
           .qualifiedRef(view).space()
           .keyword("AS").space()
           .plain(definition);
    if (builder == null) {
      reportNullViolation(20);
    }
    return builder;
  }

  @Override
  public @NotNull DdlBuilder sqlDropView(@NotNull DdlBuilder builder, @NotNull DasTable view, boolean ifExists) {
    if (builder == null) {
      reportNullViolation(21);
    }
    if (view == null) {
      reportNullViolation(22);
    }
    // The DROP VIEW text, including any IF EXISTS handling, comes entirely from DialectUtils.
    DdlBuilder dropViewSQL = DialectUtils.getDropViewSQL(builder, view, ifExists);
    if (dropViewSQL == null) {
      reportNullViolation(23);
    }
    return dropViewSQL;
  }

  @Override
  public @NotNull DdlBuilder sqlDropSequence(@NotNull DdlBuilder builder, @NotNull DasObject sequence, boolean ifExists) {
    if (builder == null) {
      reportNullViolation(24);
    }
    if (sequence == null) {
      reportNullViolation(25);
    }
    // DROP SEQUENCE text likewise comes from DialectUtils; this method only adds the null checks.
    DdlBuilder dropSequenceSQL = DialectUtils.getDropSequenceSQL(builder, sequence, ifExists);
    if (dropSequenceSQL == null) {
      reportNullViolation(26);
    }
    return dropSequenceSQL;
  }

  @Override
  public @NotNull String tryToLoadTableDefinition(@NotNull DasTable table, @NotNull DatabaseConnection connection) throws Exception {
    if (table == null) {
      reportNullViolation(27);
    }
    if (connection == null) {
      reportNullViolation(28);
    }
    // The definition text comes from PostgresDialectHelper; a null result throws
    // IllegalStateException through index 29.
    String tableDefinition = PostgresDialectHelper.getTableDefinition(table, connection);
    if (tableDefinition == null) {
      reportNullViolation(29);
    }
    return tableDefinition;
  }

  @Override
  public boolean supportsTableInfo() {
    return true;
  }

  @Override
  public @NotNull Map<String, Object> tryToLoadTableInfo(@NotNull DbTable element, @NotNull DatabaseConnection connection)
    throws Exception {
    if (element == null) {
      reportNullViolation(30);
    }
    if (connection == null) {
      reportNullViolation(31);
    }
    Dbms dbms = connection.getDbms();
    // Reads reltuples (PostgreSQL's stored row estimate, not a live count) cast to INT as "rows",
    // for relkind 'r' or 'v'. Schema and table names are matched with LIKE after
    // DbImplUtil.escapeSql with its pattern flag set, and '#' is declared as the escape character.
    // The first result row comes back as a map keyed by column label.
    Map<String, Object> objectObjectMap = DbImplUtil
      .resultRowAsMap(connection, String.format(
      "SELECT CAST(reltuples as INT) as rows FROM pg_catalog.pg_class C\n" +
      "  LEFT JOIN pg_catalog.pg_namespace N ON (N.oid = C.relnamespace)\n" +
      "WHERE (relkind = 'r' OR relkind = 'v') AND nspname LIKE '%s' ESCAPE '#' AND relname LIKE '%s' ESCAPE '#'",
      DbImplUtil.escapeSql(DasUtil.getSchema(element), true, dbms),
      DbImplUtil.escapeSql(element.getName(), true, dbms)
    ));
    if (objectObjectMap == null) {
      reportNullViolation(32);
    }
    return objectObjectMap;
  }

  @Override
  public boolean supportsSearchPath() {
    return true;
  }

  @Override
  public SearchPath tryToLoadSearchPath(@NotNull DasDataSource system, @NotNull DatabaseConnection connection) throws SQLException {
    if (system == null) {
      reportNullViolation(33);
    }
    if (connection == null) {
      reportNullViolation(34);
    }
    // One round trip fetches the current database as "a" and the schema list as "b";
    // current_schemas(false) leaves out implicitly searched schemas such as pg_catalog.
    Map<String, Object> map = DbImplUtil.resultRowAsMap(connection, "select current_database() as a, current_schemas(false) as b");
    String db = String.valueOf(map.get("a"));
    // If "b" is not an Object[], tryCast yields null and the method returns null, as it does for
    // an empty database name or an empty schema list.
    Object[] schemas = ObjectUtils.tryCast(map.get("b"), Object[].class);
    if (StringUtil.isEmpty(db) || schemas == null || schemas.length == 0) return null;

    ObjectPath dbPath = ObjectPath.create(db, ObjectKind.DATABASE);
    // Non-String array elements are dropped, and each schema becomes a database-then-schema path;
    // the search order from the server is kept.
    return SearchPath.of(JBIterable.of(schemas).filter(String.class).transform(o -> dbPath.append(o, ObjectKind.SCHEMA)).toList());
  }

  @Override
  public String sqlSetSearchPath(@NotNull SearchPath path) {
    if (path == null) {
      reportNullViolation(35);
    }
    // Only a path whose current element is a schema produces a statement; any other kind returns
    // null.
    if (path.getCurrent().kind != ObjectKind.SCHEMA) return null;
    // With quoting on, each element name is written as an identifier, so paths app and public give
    // "set search_path = " followed by the two identifiers separated by ", ".
    DdlBuilder builder = new DdlBuilder().plain("set search_path = ").quoteIdentifiers(true);
    boolean first = true;
    for (ObjectPath e : path.elements) {
      if (!first) builder.plain(", ");
      first = false;
      builder.identifier(e.getName());
    }
    return builder.getStatement();
  }

  @Override
  public boolean supportsTableDefinition() {
    return true;
  }

  @Override
  public boolean supportsViewDefinition() {
    return true;
  }

  @Override
  public Pair<String, DbImplUtil.ConcatenationProps> sqlViewDefinition(@NotNull DasObject element) {
    if (element == null) {
      reportNullViolation(36);
    }
    // Schema and view names are placed inside single-quoted literals after escapeQuotes, so a name
    // o'hara is written as 'o''hara'; NO_CONCAT marks the result as not needing rows joined.
    return Pair.create("select view_definition from information_schema.views where table_schema = '" +
                       escapeQuotes(DasUtil.getSchema(element)) + "' and table_name = '" + escapeQuotes(element.getName()) + "'", DbImplUtil.ConcatenationProps.NO_CONCAT);
  }

  @Override
  public boolean supportsProcedureDefinition() {
    return true;
  }

  @Override
  public @NotNull Pair<String, DbImplUtil.ConcatenationProps> sqlProcedureDefinition(@NotNull DasRoutine element) {
    if (element == null) {
      reportNullViolation(37);
    }
    // The lookup is by schema and name only, so routines in that schema that share a name all
    // produce rows.
    Pair pair = Pair.create("select routine_definition from information_schema.routines where routine_schema = '" +
                            escapeQuotes(DasUtil.getSchema(element)) + "' and routine_name = '" + escapeQuotes(element.getName()) + "'", DbImplUtil.ConcatenationProps.NO_CONCAT);
    if (pair == null) {
      reportNullViolation(38);
    }
    return pair;
  }

  @Override
  public @NotNull String tryToLoadProcedureDefinition(@NotNull DasRoutine proc, @NotNull DatabaseConnection connection) throws Exception {
    if (proc == null) {
      reportNullViolation(39);
    }
    if (connection == null) {
      reportNullViolation(40);
    }
    Dbms dbms = connection.getDbms();
    // Connection metadata is required here; assertNotNull fails rather than continuing without a
    // server version.
    DatabaseMetaData md = ObjectUtils.assertNotNull(connection.getMetaData());
    DdlBuilder builder = new DdlBuilder().withDialect(this).qualifyReferences(true);
    Version curVersion = Version.of(md.getDatabaseMajorVersion(), md.getDatabaseMinorVersion());
    boolean loaded = false;
    String definition = null;
    try {
      // On 8.4 and later pg_get_functiondef returns the full text, joined line by line. Any
      // exception is logged at info and leaves loaded false, so the catalog-based fallback below
      // runs instead.
      if (curVersion.isOrGreater(8, 4)) {
        definition = DbImplUtil
          .concatStringResults(connection, dbms,"SELECT pg_get_functiondef(p.oid) FROM pg_proc p JOIN pg_namespace n ON n.oid=pronamespace WHERE proname = " +
                                                PostgresDialectHelper.str(proc.getName()) + " AND nspname = " + PostgresDialectHelper.str(DasUtil.getSchema(proc)), 0,
                               DbImplUtil.ConcatenationProps.LINES);
        loaded = true;
      }
    } catch (Exception ex) {
      Logger.getInstance(this.getClass()).info(ex);
    }
    if (loaded) {
      // A call that succeeded but produced null is reported through index 41 as an
      // IllegalStateException, not retried through the fallback.
      if (definition == null) {
        reportNullViolation(41);
      }
      return definition;
    }

    // True when the server version is 8.0 or lower: 7.4 and 8.0 give true, and 8.2 gives false. It
    // switches both the argument-type SQL fragments and the trailing columns.
    boolean isPre81 = Version.of(8, 0).isOrGreater(curVersion);
    // At least 10 argument slots plus 5 spare: 3 arguments give 15 and 12 arguments give 17. The
    // count goes to PostgresDialectHelper.select and join.
    int limit = Math.max(10, Iterables.size(proc.getArguments())) + 5;

    // On old servers a "null dummy" column takes the place of proargmodes and proargdefaults,
    // which the query reads only on newer versions. The row filter is the routine name plus its
    // schema, each quoted by PostgresDialectHelper.str.
    String sql =
      "SELECT proname, proisagg, prosecdef, proisstrict, proretset, provolatile, pronargs, prosrc, probin,\n" +
      "       lanname, \n" +
      PostgresDialectHelper.typeArg("tr", "rettype", "prorettype", isPre81) + ",\n" +
      PostgresDialectHelper.select(limit, isPre81) + "\n" +
      "       " + (
        isPre81 ? "null dummy" : "proargmodes, pg_catalog.pg_get_expr(proargdefaults, 0) as proargdefaults"
      ) +
      "\n  FROM pg_proc\n" +
      "  JOIN pg_namespace nsp ON nsp.oid=pronamespace\n" +
      "  JOIN pg_language l ON l.oid=prolang\n" +
      PostgresDialectHelper.joinType("tr", "prorettype", isPre81) + "\n" +
      PostgresDialectHelper.join(limit, isPre81) +
      "  WHERE proname = " + PostgresDialectHelper.str(proc.getName()) + " AND nsp.nspname = " +
      PostgresDialectHelper.str(DasUtil.getSchema(proc)) + "\n";
    // try-with-resources closes the producer after all rows are read. rs stays null when the
    // producer has no result, so an empty result appends nothing.
    try (ClosableResultsProducer producer = SmartStatements.poweredBy(connection)
        .simple().noisy().execute(sql, StandardExecutionMode.QUERY)) {
      ResultSet rs = producer.advance() ? producer.processCurrent(StandardResultsProcessors.RESULT_SET) : null;
      // Each matching row, for example each overload with this name, appends its own CREATE OR
      // REPLACE FUNCTION statement.
      while (rs != null && rs.next()) {
        builder.keywords("CREATE", "OR", "REPLACE", "FUNCTION").space()
          .qualifiedRef(proc).symbol("(");

        // SignatureBuilder reads the current row, so it must be built inside the loop before the
        // arguments and the return type are written.
        PostgresDialectHelper.SignatureBuilder signatureBuilder = new PostgresDialectHelper.SignatureBuilder(isPre81, rs);
        signatureBuilder.buildArguments(builder);
        builder.symbol(")").newLine().space(2).keyword("RETURNS").space();

        signatureBuilder.buildReturn(builder);
        String language = rs.getString("lanname");
        // A null prosrc becomes an empty string before trimming, which keeps the body append from
        // receiving null.
        String src = ((String)ObjectUtils.notNull(rs.getString("prosrc"), "")).trim();
        // C-language functions use PostgreSQL's AS 'object file', 'symbol' form from probin and
        // prosrc; every other language gets a $BODY$ dollar-quoted body and a LANGUAGE clause.
        if ("c".equals(language)) {
          builder.newLine().keyword("AS").newLine().symbol("'").plain(rs.getString("probin")).symbol("'").symbol(",").space().symbol("'").plain(src).symbol("'");
        }
        else {
          builder.newLine().keyword("AS").newLine().plain("$BODY$").newLine().plain(src).newLine().plain("$BODY$").newLine().keyword("LANGUAGE").space().plain(language).space();
        }

        // 'v' gives VOLATILE and 'i' gives IMMUTABLE; any other value, including 's' or null,
        // falls through to STABLE.
        String provolatile = rs.getString("provolatile");
        if ("v".equals(provolatile)) {
          builder.keyword("VOLATILE");
        }
        else if ("i".equals(provolatile)) {
          builder.keyword("IMMUTABLE");
        }
        else {
          builder.keyword("STABLE");
        }

        if (rs.getBoolean("proisstrict")) {
          builder.space().keyword("STRICT");
        }

        if (rs.getBoolean("prosecdef")) {
          builder.space().keyword("SECURITY DEFINER");
        }

        // Ends the current statement so that the next overload, if any, starts a new one.
        builder.newStatement();
      }
    }
    // With no matching rows nothing was appended, so the result is whatever getStatement yields
    // for an untouched builder.
    String statement = builder.getStatement();
    if (statement == null) {
      reportNullViolation(42);
    }
    return statement;
  }

  @Override
  public boolean supportsSequenceDefinition() {
    return true;
  }

  @Override
  public @NotNull Pair<String, DbImplUtil.ConcatenationProps> sqlSequenceDefinition(@NotNull DasObject element) {
    if (element == null) {
      reportNullViolation(43);
    }
    // This builder only renders the qualified sequence name for the FROM clause of the query
    // below.
    DdlBuilder builder = new DdlBuilder().withDialect(this).qualifyReferences(true);
    // The server assembles the statement by reading increment, bounds, start, cache and cycle
    // columns from the sequence relation itself, for example "CREATE SEQUENCE s.seq INCREMENT BY 1
    // MINVALUE 1 ... CACHE 1;". The schema is embedded as a quoted literal via escapeQuotes.
    Pair pair = Pair.create("select\n" +
                            "  'CREATE SEQUENCE ' || '" + escapeQuotes(DasUtil.getSchema(element)) + "' || '.'" +
                            "   || sequence_name\n" +
                            "  || ' INCREMENT BY ' || increment_by\n" +
                            "  || ' MINVALUE ' || min_value\n" +
                            "  || ' MAXVALUE ' || max_value\n" +
                            "  || ' START ' || start_value\n" +
                            "  || ' CACHE ' || cache_value\n" +
                            "  || case when is_cycled then ' CYCLE' else '' end\n" +
                            "  || ';'\n" +
                            "from " + builder.qualifiedRef(element).getStatement(), DbImplUtil.ConcatenationProps.NO_CONCAT);
    if (pair == null) {
      reportNullViolation(44);
    }
    return pair;
  }

  @Override
  public boolean supportsQualifiedAsteriskInCalls() {
    return true;
  }

  @Override
  public @NotNull DdlBuilder sqlDefinePrototype(@NotNull DdlBuilder builder, @NotNull DasRoutine routine, boolean isNew, boolean ddl) {
    if (builder == null) {
      reportNullViolation(45);
    }
    if (routine == null) {
      reportNullViolation(46);
    }
    // This iterable is walked up to three times below, so it must support repeated iteration.
    Iterable<? extends DasArgument> parameters = DasUtil.getParameters(routine);
    boolean returnsTypeExplicit = false;
    String returnsTypeSpec = null;
    DasArgument returnArg = routine.getReturnArgument();
    if (returnArg != null) {
      returnsTypeExplicit = true;
      returnsTypeSpec = returnArg.getDataType().getSpecification();
    }

    // Counts parameters whose direction reports isOut; a direction for which both isOut and isIn
    // hold, such as INOUT, is counted too.
    int outs = 0;
    for (DasArgument parameter : parameters) {
      if (parameter.getArgumentDirection().isOut()) {
        outs += 1;
      }
    }

    builder.symbol("(");
    boolean first = true;
    for (DasArgument parameter : parameters) {
      if (first) first = false; else builder.symbol(",").space();
      DasArgument.Direction argumentDirection = parameter.getArgumentDirection();
      // For an existing routine (isNew false), plain input parameters show only their type, while
      // output parameters also show name and mode. With a in int and b out text, isNew false gives
      // "(int, b out text)" and isNew true gives "(a int, b out text)".
      if (isNew || !argumentDirection.isIn()) {
        if (StringUtil.isNotEmpty(parameter.getName())) {
          builder.identifier(parameter, parameter.getName()).space();
        }

        if (argumentDirection.isOut()) {
          // A direction that is both in and out is written "in out" before the type.
          if (argumentDirection.isIn()) builder.keyword("in").space();
          builder.keyword("out").space();
        }
      }

      builder.type(parameter);
    }
    builder.symbol(")");

    if (!returnsTypeExplicit) {
      if (outs == 1) {
        for (DasArgument parameter : parameters) {
          if (parameter.getArgumentDirection().isOut()) {
            returnsTypeSpec = parameter.getDataType().getSpecification();
          }
        }
      } else {
        returnsTypeSpec = "record";
      }
    }

    // The return clause is added only for an explicit return argument with a non-empty
    // specification and ddl set. isNew writes " returns <type>", and otherwise ": <type>" follows
    // the closing parenthesis.
    if (returnsTypeExplicit && ddl && StringUtil.isNotEmpty(returnsTypeSpec)) {
      if (isNew) {
        builder.space().keyword("returns").space();
      } else {
        builder.plain(": ");
      }

      builder.type(returnsTypeSpec);
    }
    if (builder == null) {
      reportNullViolation(47);
    }
    return builder;
  }

  @Override
  public boolean isValidPlainIdentifier(@NotNull String identifier) {
    if (identifier == null) {
      reportNullViolation(48);
    }
    // The first character must be a letter or underscore; an empty identifier makes charAt(0)
    // throw StringIndexOutOfBoundsException.
    char c0 = identifier.charAt(0);
    if (!Character.isLetter(c0) && c0 != '_') return false;
    int len = identifier.length();
    for (int i = 1; i < len; i++) {
      char c = identifier.charAt(i);
      // Later characters may also be digits, '$' or '#': "_a$1" passes these checks, while "1abc"
      // and "a-b" fail. Passing strings still go through the base class check.
      if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#') return false;
    }
    return super.isValidPlainIdentifier(identifier);
  }

  @Override
  public @NotNull DdlBuilder qualifiedIdentifier(DdlBuilder builder, @NotNull String identifier, @Nullable DasObject object, @NotNull DasObject qualifier) {
    if (identifier == null) {
      reportNullViolation(49);
    }
    if (qualifier == null) {
      reportNullViolation(50);
    }
    // The qualifier is reduced to its schema object, and only that schema and its name are passed
    // to qualifiedRef, with null for the remaining arguments.
    DasObject schema = DasUtil.getSchemaObject(qualifier);
    DdlBuilder builder1 = builder.qualifiedRef(object, identifier, schema, DasUtil.getName(schema), null, null, null, null);
    if (builder1 == null) {
      reportNullViolation(51);
    }
    return builder1;
  }

  @Override
  public @Nullable DataType convertUDTToDataType(@NotNull DasUserDefinedType type) {
    if (type == null) {
      reportNullViolation(52);
    }
    // Only a type that unwraps to PgDefType and has at least one label becomes a value-list
    // DataType named after the UDT; everything else returns null.
    Object delegate = DbImplUtil.unwrap(type);
    if (!(delegate instanceof PgDefType)) return null;
    List<String> labels = ((PgDefType)delegate).getLabels();
    if (labels.isEmpty()) return null;
    return DataTypeFactory.ofValues(null, null, type.getName(), labels, false);
  }

  public boolean supportsCorrelatedSubQuery() {
    return false;
  }

  @Override
  public int getJavaTypeForNativeType(@NotNull String nativeColumnTypeName) {
    if (nativeColumnTypeName == null) {
      reportNullViolation(53);
    }
    // Names are compared ignoring case: character_data maps to CHAR, cardinal_number to INTEGER,
    // and xml to VARCHAR. Any other name goes to the base class.
    if ("character_data".equalsIgnoreCase(nativeColumnTypeName)) {
      return Types.CHAR;
    }
    if ("cardinal_number".equalsIgnoreCase(nativeColumnTypeName)) {
      return Types.INTEGER;
    }
    return "xml".equalsIgnoreCase(nativeColumnTypeName) ? Types.VARCHAR : super.getJavaTypeForNativeType(nativeColumnTypeName);
  }

  @Override
  public boolean supportsCommonTableExpression() {
    return true;
  }

  @Override
  public @NotNull DdlBuilder sqlExplainPlan(@NotNull DdlBuilder builder, @NotNull String statement, boolean analyze) throws UnsupportedOperationException,
                                                                                                                 IllegalArgumentException {
    if (builder == null) {
      reportNullViolation(54);
    }
    if (statement == null) {
      reportNullViolation(55);
    }
    // Produces "explain <statement>" or "explain analyze <statement>"; in PostgreSQL the analyze
    // form actually executes the statement to measure it.
    builder.keywords("explain").space();
    if (analyze) {
      builder.keyword("analyze").space();
    }
    builder.plain(statement);

    if (builder == null) {
      reportNullViolation(56);
    }
    return builder;
  }

  @Override
  public boolean supportsLoadDatabaseList() {
    return true;
  }

  @Override
  public @NotNull List<String> tryToLoadDatabaseList(@NotNull DatabaseConnection connection) throws SQLException {
    if (connection == null) {
      reportNullViolation(57);
    }
    // Template databases are excluded, and each remaining datname is returned as a string in
    // result order.
    List<String> list = DbImplUtil.executeAndGetResult(connection, "SELECT datname as name FROM pg_database WHERE datistemplate = false",
                                        DbImplUtil.RS_AS_STRING_LIST);
    if (list == null) {
      reportNullViolation(58);
    }
    return list;
  }

  @Override
  public @Nullable String sqlResetSearchPath() {
    // Restores the server's configured default search path, the counterpart of sqlSetSearchPath.
    return "set search_path to default";
  }

  // Doubles single quotes so the value can be placed inside an SQL string literal
  private static String escapeQuotes(String value) {
    // String.valueOf turns a null value into the text "null" before quoting.
    return String.valueOf(value).replace("'", "''");
  }

  private static void reportNullViolation(int index) {
    String message;
    switch (index) {
      case 4:
      case 5:
      case 6:
      case 13:
      case 14:
      case 16:
      case 17:
      case 18:
      case 19:
      case 21:
      case 22:
      case 24:
      case 25:
      case 27:
      case 28:
      case 30:
      case 31:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 39:
      case 40:
      case 43:
      case 45:
      case 46:
      case 48:
      case 49:
      case 50:
      case 52:
      case 53:
      case 54:
      case 55:
      case 57:
      case 59: 
        // Parameter indices use the three-slot template; every other index, including unlisted
        // ones, uses the two-slot return-value template.
        message = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        break;
      default: 
        message = "@NotNull method %s.%s must not return null";
        break;
    }
    int argCount;
    switch (index) {
      case 4:
      case 5:
      case 6:
      case 13:
      case 14:
      case 16:
      case 17:
      case 18:
      case 19:
      case 21:
      case 22:
      case 24:
      case 25:
      case 27:
      case 28:
      case 30:
      case 31:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 39:
      case 40:
      case 43:
      case 45:
      case 46:
      case 48:
      case 49:
      case 50:
      case 52:
      case 53:
      case 54:
      case 55:
      case 57:
      case 59: 
        argCount = 3;
        break;
      default: 
        argCount = 2;
        break;
    }
    
    // Its length matches the template's placeholder count, so String.format receives no unused or
    // missing argument for a listed index.
    Object[] args = new Object[argCount];
    
    switch (index) {
      case 4: 
        args[0] = "binaryData";
        break;
      case 5: 
        args[0] = "databaseProductVersion";
        break;
      case 6: 
        args[0] = "dataType";
        break;
      case 13: 
      case 16: 
      case 21: 
      case 24: 
      case 45: 
      case 54: 
      case 59: 
        args[0] = "builder";
        break;
      case 14: 
        args[0] = "procedure";
        break;
      case 17: 
      case 22: 
        args[0] = "view";
        break;
      case 18: 
        args[0] = "definition";
        break;
      case 19: 
        args[0] = "checkOption";
        break;
      case 25: 
        args[0] = "sequence";
        break;
      case 27: 
        args[0] = "table";
        break;
      case 28: 
      case 31: 
      case 34: 
      case 40: 
      case 57: 
        args[0] = "connection";
        break;
      case 30: 
      case 36: 
      case 37: 
      case 43: 
        args[0] = "element";
        break;
      case 33: 
        args[0] = "system";
        break;
      case 35: 
        args[0] = "path";
        break;
      case 39: 
        args[0] = "proc";
        break;
      case 46: 
        args[0] = "routine";
        break;
      case 48: 
      case 49: 
        args[0] = "identifier";
        break;
      case 50: 
        args[0] = "qualifier";
        break;
      case 52: 
        args[0] = "type";
        break;
      case 53: 
        args[0] = "nativeColumnTypeName";
        break;
      case 55: 
        args[0] = "statement";
        break;
      case 0: 
      case 1: 
      case 2: 
      case 3: 
      case 7: 
      case 8: 
      case 9: 
      case 10: 
      case 11: 
      case 12: 
      case 15: 
      case 20: 
      case 23: 
      case 26: 
      case 29: 
      case 32: 
      case 38: 
      case 41: 
      case 42: 
      case 44: 
      case 47: 
      case 51: 
      case 56: 
      case 58: 
      case 60: 
      default: 
        // For return-value indices and any unlisted index, the first slot holds the class path.
        args[0] = "com/intellij/database/dialects/postgres/PostgresDialect";
        break;
    }
    
    switch (index) {
      case 4: 
      case 5: 
      case 6: 
      case 13: 
      case 14: 
      case 16: 
      case 17: 
      case 18: 
      case 19: 
      case 21: 
      case 22: 
      case 24: 
      case 25: 
      case 27: 
      case 28: 
      case 30: 
      case 31: 
      case 33: 
      case 34: 
      case 35: 
      case 36: 
      case 37: 
      case 39: 
      case 40: 
      case 43: 
      case 45: 
      case 46: 
      case 48: 
      case 49: 
      case 50: 
      case 52: 
      case 53: 
      case 54: 
      case 55: 
      case 57: 
      case 59: 
        // For parameter indices the class path moves to the second slot, and the parameter name
        // takes the first.
        args[1] = "com/intellij/database/dialects/postgres/PostgresDialect";
        break;
      case 1: 
        args[1] = "getDbms";
        break;
      case 2: 
        args[1] = "getIcon";
        break;
      case 3: 
        args[1] = "getDisplayName";
        break;
      case 7: 
      case 8: 
      case 9: 
      case 10: 
      case 11: 
      case 12: 
        args[1] = "getTypeName";
        break;
      case 15: 
        args[1] = "sqlDropProcedure";
        break;
      case 20: 
        args[1] = "sqlCreateView";
        break;
      case 23: 
        args[1] = "sqlDropView";
        break;
      case 26: 
        args[1] = "sqlDropSequence";
        break;
      case 29: 
        args[1] = "tryToLoadTableDefinition";
        break;
      case 32: 
        args[1] = "tryToLoadTableInfo";
        break;
      case 38: 
        args[1] = "sqlProcedureDefinition";
        break;
      case 41: 
      case 42: 
        args[1] = "tryToLoadProcedureDefinition";
        break;
      case 44: 
        args[1] = "sqlSequenceDefinition";
        break;
      case 47: 
        args[1] = "sqlDefinePrototype";
        break;
      case 51: 
        args[1] = "qualifiedIdentifier";
        break;
      case 56: 
        args[1] = "sqlExplainPlan";
        break;
      case 58: 
        args[1] = "tryToLoadDatabaseList";
        break;
      case 60: 
        args[1] = "appendRowId";
        break;
      case 0: 
      default: 
        // Index 0 and any unlisted index name getMetaModel as the method.
        args[1] = "getMetaModel";
        break;
    }
    
    // Only parameter indices reach a case here, and those are exactly the ones whose array has a
    // third slot.
    switch (index) {
      case 4: 
        args[2] = "getBinaryLiteralString";
        break;
      case 5: 
        args[2] = "supportsProduct";
        break;
      case 6: 
        args[2] = "getTypeName";
        break;
      case 13: 
      case 14: 
        args[2] = "sqlDropProcedure";
        break;
      case 16: 
      case 17: 
      case 18: 
      case 19: 
        args[2] = "sqlCreateView";
        break;
      case 21: 
      case 22: 
        args[2] = "sqlDropView";
        break;
      case 24: 
      case 25: 
        args[2] = "sqlDropSequence";
        break;
      case 27: 
      case 28: 
        args[2] = "tryToLoadTableDefinition";
        break;
      case 30: 
      case 31: 
        args[2] = "tryToLoadTableInfo";
        break;
      case 33: 
      case 34: 
        args[2] = "tryToLoadSearchPath";
        break;
      case 35: 
        args[2] = "sqlSetSearchPath";
        break;
      case 36: 
        args[2] = "sqlViewDefinition";
        break;
      case 37: 
        args[2] = "sqlProcedureDefinition";
        break;
      case 39: 
      case 40: 
        args[2] = "tryToLoadProcedureDefinition";
        break;
      case 43: 
        args[2] = "sqlSequenceDefinition";
        break;
      case 45: 
      case 46: 
        args[2] = "sqlDefinePrototype";
        break;
      case 48: 
        args[2] = "isValidPlainIdentifier";
        break;
      case 49: 
      case 50: 
        args[2] = "qualifiedIdentifier";
        break;
      case 52: 
        args[2] = "convertUDTToDataType";
        break;
      case 53: 
        args[2] = "getJavaTypeForNativeType";
        break;
      case 54: 
      case 55: 
        args[2] = "sqlExplainPlan";
        break;
      case 57: 
        args[2] = "tryToLoadDatabaseList";
        break;
      case 59: 
        args[2] = "appendRowId";
        break;
    }
    
    String formatted = String.format(message, args);
    RuntimeException exception;
    switch (index) {
      case 4: 
      case 5: 
      case 6: 
      case 13: 
      case 14: 
      case 16: 
      case 17: 
      case 18: 
      case 19: 
      case 21: 
      case 22: 
      case 24: 
      case 25: 
      case 27: 
      case 28: 
      case 30: 
      case 31: 
      case 33: 
      case 34: 
      case 35: 
      case 36: 
      case 37: 
      case 39: 
      case 40: 
      case 43: 
      case 45: 
      case 46: 
      case 48: 
      case 49: 
      case 50: 
      case 52: 
      case 53: 
      case 54: 
      case 55: 
      case 57: 
      case 59: 
        // A null argument is reported as IllegalArgumentException, while a null result falls to
        // IllegalStateException.
        exception = new IllegalArgumentException(formatted);
        break;
      default: 
        exception = new IllegalStateException(formatted);
        break;
    }
    throw exception;
  }
}
