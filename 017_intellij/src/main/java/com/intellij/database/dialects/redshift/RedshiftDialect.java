/*
 * Adapts the generic database dialect to Redshift. It declares which DDL and editor features
 * Redshift lacks, maps JDBC type codes to Redshift type names, and builds DDL text through
 * DdlBuilder. Its loaders run queries against PostgreSQL-style catalogs (pg_class, pg_proc,
 * pg_database, information_schema) over the given connection and turn the rows into text, maps or
 * lists. A single shared INSTANCE is exposed, while the protected constructor still allows
 * subclasses. The class declares no instance fields of its own, so calls on it need no particular
 * order.
 */
package com.intellij.database.dialects.redshift;

import com.google.common.collect.Iterables;
import com.intellij.database.Dbms;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dataSource.connection.statements.SmartStatements;
import com.intellij.database.dataSource.connection.statements.StandardExecutionMode;
import com.intellij.database.dataSource.connection.statements.StandardResultsProcessors;
import com.intellij.database.dialects.DatabaseDialect;
import com.intellij.database.dialects.DialectUtils;
import com.intellij.database.dialects.PostgresDialectHelper;
import com.intellij.database.dialects.base.AbstractDatabaseDialect;
import com.intellij.database.dialects.base.TypeHelper;
import com.intellij.database.dialects.redshift.model.RsMetaModel;
import com.intellij.database.model.DasArgument;
import com.intellij.database.model.DasDataSource;
import com.intellij.database.model.DasForeignKey;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasRoutine;
import com.intellij.database.model.DasTable;
import com.intellij.database.model.DataType;
import com.intellij.database.model.MetaModel;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.BasicNamespace;
import com.intellij.database.psi.DbTable;
import com.intellij.database.util.DasUtil;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.DdlBuilder;
import com.intellij.database.util.JdbcUtil;
import com.intellij.database.util.ObjectPath;
import com.intellij.database.util.SearchPath;
import com.intellij.database.util.Version;
import com.intellij.database.view.editors.DatabaseEditorCapabilities;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.JBIterable;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RedshiftDialect extends AbstractDatabaseDialect implements DatabaseDialect {

  /**
   * Shared dialect object; callers use this rather than constructing new instances.
   */
  public static final @NotNull RedshiftDialect INSTANCE = new RedshiftDialect();

  /**
   * Fractional-seconds precision treated as the default: a TIMESTAMP or TIME whose scale equals
   * this value is printed without a precision suffix.
   */
  private static final int FRACTIONAL_SECONDS_PRECISION_MAX = 6;

  protected RedshiftDialect() {
    // Uses the PostgreSQL type helper and the lower-casing namespace rules, so identifier case
    // handling follows the PostgreSQL conventions.
    super(new TypeHelper.PostgresTypeHelper(), BasicNamespace.LOWER_CASING);
  }

  @Override
  public @NotNull MetaModel getMetaModel() {
    return RsMetaModel.MODEL;
  }

  @Override
  public @NotNull Dbms getDbms() {
    return Dbms.REDSHIFT;
  }

  @Override
  public @NotNull Icon getIcon() {
    return AllIcons.Providers.Redshift;
  }

  @Override
  public @NotNull String getDisplayName() {
    return "Redshift";
  }

  @Override
  public @Nullable String getNameForKind(@NotNull ObjectKind kind) {
    // Foreign tables are named EXTERNAL TABLE in generated text; every other kind keeps the
    // superclass name.
    return kind == ObjectKind.FOREIGN_TABLE ? "EXTERNAL TABLE" : super.getNameForKind(kind);
  }

  @Override
  public @NotNull DatabaseEditorCapabilities.ValuesCapability<DasForeignKey.RuleAction> getSupportedFkUpdate() {
    // Returning an unsupported capability means no foreign key ON UPDATE action is offered; the
    // next two methods do the same for ON DELETE and deferrability.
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
  public String getBinaryLiteralString(byte @NotNull [] binaryData) {
    // The Java literal yields E'\\x in SQL, and the escape string turns the doubled backslash into
    // one, giving the \x hex prefix followed by the hex digits of the bytes.
    return "E'\\\\x" + DialectUtils.toHexString(binaryData) + "'";
  }

  /**
   * Matches any product name that begins with "postgresql" after trimming and lower-casing; the
   * version is ignored and a null name is rejected.
   */
  public boolean supportsProduct(@Nullable String databaseProductName, @NotNull String databaseProductVersion) {
    if (databaseProductName == null) return false;
    if (databaseProductName.trim().toLowerCase(Locale.ENGLISH).startsWith("postgresql")) return true;

    return false;
  }

  @Override
  public @NotNull String getTypeName(@NotNull DataType dataType) {
    // A zero JDBC code means no code was resolved, so the stored specification text is returned
    // verbatim.
    if (dataType.jdbcType == 0) {
      return dataType.getSpecification();
    }
    String typeName = dataType.typeName;
    int jdbcType = dataType.jdbcType;
    // Keeps the native names bool and oid instead of the generic names for BIT and BIGINT.
    if (jdbcType == Types.BIT && "bool".equals(typeName)) {
      return "bool";
    }
    if (jdbcType == Types.BIGINT && "oid".equals(typeName)) {
      return "oid";
    }
    // The scale holds the fractional-seconds precision: scale 6 gives the bare type name, while
    // scale 3 gives that name followed by (3).
    if (jdbcType == Types.TIMESTAMP || jdbcType == Types.TIME) {
      int fractionalSecondsPrecision = dataType.getScale();
      return JdbcUtil.getJdbcTypeName(dataType, false) +
             (fractionalSecondsPrecision != FRACTIONAL_SECONDS_PRECISION_MAX ? "(" + fractionalSecondsPrecision + ")" : "");
    }
    if (jdbcType == Types.NUMERIC) {
      // Example: precision 10 and scale 2 give numeric(10, 2), precision 10 and scale 0 give
      // numeric(10), and the marker length 131089 gives plain numeric.
      int length = dataType.getLength();
      // 131089 is the length reported for numeric without explicit precision
      String lengthSpec = length == 131089 ? "" : "(" + dataType.getPrecision() +
                                                  (dataType.getScale() == 0 ? "" : ", " + dataType.getScale()) + ")";
      return "numeric" + lengthSpec;
    }
    // All remaining types use the PostgreSQL-style mapping inherited from the superclass.
    return super.getTypeName(dataType);
  }

  @Override
  public boolean supportsAlterColumnType() {
    // ALTER COLUMN changes to type, nullability and default are all reported as unsupported.
    return false;
  }

  @Override
  public boolean supportsAlterColumnNull() {
    return false;
  }

  @Override
  public boolean supportsAlterColumnDefault() {
    return false;
  }

  @Override
  public @NotNull DdlBuilder sqlDropProcedure(@NotNull DdlBuilder builder, @NotNull DasRoutine procedure) {
    // The routine kind's enum name becomes the keyword. Only IN and INOUT arguments are listed,
    // because those types form the signature. Example: f(a IN int, b OUT text, c INOUT date)
    // becomes DROP <kind> schema.f(int, date).
    String type = procedure.getRoutineKind().name();
    builder.keyword("DROP").space().keyword(type);
    builder.space();
    builder.qualifiedRef(procedure).symbol("(");
    // Flag that keeps the separator off the first argument, so commas fall only between types.
    boolean first = true;
    for (DasArgument arg : DasUtil.getParameters(procedure)) {
      DasArgument.Direction direction = arg.getArgumentDirection();
      if (direction == DasArgument.Direction.IN || direction == DasArgument.Direction.INOUT) {
        if (first) {
          first = false;
        }
        else {
          builder.symbol(",").space();
        }
        builder.type(arg);
      }
    }
    builder.symbol(")");
    return builder;
  }

  @Override
  public boolean supportsCheckOptionsForViews() {
    return false;
  }

  @Override
  public boolean supportsAutoIncrement() {
    return false;
  }

  @Override
  public boolean supportsEmptyTables() {
    return false;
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
    // The check option is ignored, and the definition text is appended unchanged after AS.
    builder.keywords("CREATE", "OR", "REPLACE", "VIEW").space().qualifiedRef(view).space().keyword("AS").space().plain(definition);
    return builder;
  }

  @Override
  public @NotNull DdlBuilder sqlDropView(@NotNull DdlBuilder builder, @NotNull DasTable view, boolean cascade) {
    return DialectUtils.getDropViewSQL(builder, view, cascade);
  }

  @Override
  public @NotNull DdlBuilder sqlDropSequence(@NotNull DdlBuilder builder, @NotNull DasObject sequence, boolean cascade) {
    // Always throws, so callers must not request a sequence drop for this dialect.
    throw new UnsupportedOperationException("Drop sequence is not supported by Redshift");
  }

  @Override
  public @NotNull String tryToLoadTableDefinition(@NotNull DasTable table, @NotNull DatabaseConnection connection) throws Exception {
    // Table DDL is produced by the shared PostgreSQL helper.
    return PostgresDialectHelper.getTableDefinition(table, connection);
  }

  @Override
  public boolean supportsTableInfo() {
    return true;
  }

  @Override
  public @NotNull Map<String, Object> tryToLoadTableInfo(@NotNull DbTable element, @NotNull DatabaseConnection connection)
    throws Exception {
    Dbms dbms = connection.getDbms();
    // Reads the planner's row estimate (reltuples, cast to int) for a table ('r') or view ('v').
    // Schema and name pass through escapeSql so they can sit in LIKE patterns that use '#' as the
    // escape character; the single row comes back as a map keyed by the column alias rows.
    return DbImplUtil.resultRowAsMap(connection, String.format("SELECT CAST(reltuples as INT) as rows FROM pg_catalog.pg_class C\n" +
                                                               "  LEFT JOIN pg_catalog.pg_namespace N ON (N.oid = C.relnamespace)\n" +
                                                               "WHERE (relkind = 'r' OR relkind = 'v') AND nspname LIKE '%s' ESCAPE '#' AND relname LIKE '%s' ESCAPE '#'",
                                                               DbImplUtil.escapeSql(DasUtil.getSchema(element), true, dbms),
                                                               DbImplUtil.escapeSql(element.getName(), true, dbms)));
  }

  @Override
  public boolean supportsSearchPath() {
    return true;
  }

  @Override
  public SearchPath tryToLoadSearchPath(@NotNull DasDataSource system, @NotNull DatabaseConnection connection) throws SQLException {
    // current_schemas(false) lists the effective search path without implicit schemas, and
    // current_database() supplies the database to qualify them.
    Map<String, Object> map = DbImplUtil.resultRowAsMap(connection, "select current_database() as a, current_schemas(false) as b");
    String db = String.valueOf(map.get("a"));
    Object[] schemas = ObjectUtils.tryCast(map.get("b"), Object[].class);
    // An empty database name, or a missing or empty schema array, yields null instead of an empty
    // path.
    if (StringUtil.isEmpty(db) || schemas == null || schemas.length == 0) return null;

    ObjectPath dbPath = ObjectPath.create(db, ObjectKind.DATABASE);
    // Non-string array elements are dropped; each schema is appended under the database path, e.g.
    // database dev with [public, sales] gives dev.public and dev.sales.
    return SearchPath.of(JBIterable.of(schemas).filter(String.class).transform(schema -> dbPath.append(schema, ObjectKind.SCHEMA)).toList());
  }

  @Override
  public String sqlSetSearchPath(@NotNull SearchPath path) {
    // Only a path whose current element is a schema can be expressed; any other kind yields null.
    if (path.getCurrent().kind != ObjectKind.SCHEMA) return null;
    // Only each element's name is written, with identifier quoting turned on and ", " between
    // entries; the database part of each path is not emitted.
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
    // Reads the view text from information_schema.views. Schema and name are embedded as literals
    // after quote doubling, so a name like o'k becomes 'o''k'.
    return Pair.create(
      "select view_definition from information_schema.views where table_schema = '" + escapeQuotes(DasUtil.getSchema(element))
      + "' and table_name = '" + escapeQuotes(element.getName()) + "'", DbImplUtil.ConcatenationProps.NO_CONCAT);
  }

  @Override
  public boolean supportsProcedureDefinition() {
    return true;
  }

  @Override
  public @NotNull Pair<String, DbImplUtil.ConcatenationProps> sqlProcedureDefinition(@NotNull DasRoutine element) {
    // Same literal-building scheme as the view query, but reads routine_definition for the
    // routine's schema and name.
    return Pair.create("select routine_definition from information_schema.routines where routine_schema = '" +
                       escapeQuotes(DasUtil.getSchema(element))
                       + "' and routine_name = '" + escapeQuotes(element.getName()) + "'", DbImplUtil.ConcatenationProps.NO_CONCAT);
  }

  // doubles single quotes so the value can be placed inside a string literal
  private static String escapeQuotes(@Nullable String value) {
    return value == null ? null : value.replace("'", "''");
  }

  @Override
  public @NotNull String tryToLoadProcedureDefinition(@NotNull DasRoutine proc, @NotNull DatabaseConnection connection)
    throws Exception {
    Dbms dbms = connection.getDbms();
    // Metadata must be present, since the server version drives which of the two strategies runs.
    DatabaseMetaData md = ObjectUtils.assertNotNull(connection.getMetaData());
    final DdlBuilder builder = new DdlBuilder().withDialect(this).qualifyReferences(true);
    Version curVersion = Version.of(md.getDatabaseMajorVersion(), md.getDatabaseMinorVersion());
    try {
      // On 8.4 or later pg_get_functiondef supplies ready-made DDL; every matching overload is
      // joined line by line. Any exception is logged at info level, and the code falls through to
      // the manual build below.
      if (curVersion.isOrGreater(8, 4)) {
        final String q = "SELECT pg_get_functiondef(p.oid) FROM pg_proc p JOIN pg_namespace n ON n.oid=pronamespace WHERE proname = " +
                         PostgresDialectHelper.str(proc.getName()) + " AND nspname = " + PostgresDialectHelper.str(DasUtil.getSchema(proc));
        String definition = DbImplUtil.concatStringResults(connection, dbms, q, 0, DbImplUtil.ConcatenationProps.LINES);
        return definition;
      }
    }
    catch (Exception e) {
      Logger.getInstance(getClass()).info(e);
    }
    // True when the server version is 8.0 or lower: 8.0 gives true, 8.1 gives false.
    final boolean isPre81 = Version.of(8, 0).isOrGreater(curVersion);
    // Number of argument slots passed to the helper's select and join builders: 3 arguments give
    // max(10, 3) + 5 = 15, and 12 arguments give 17.
    int limit = Math.max(10, Iterables.size(proc.getArguments())) + 5;
    String query =
      "SELECT proname, proisagg, prosecdef, proisstrict, proretset, provolatile, pronargs, prosrc, probin,\n" +
      "       lanname, \n" +
      PostgresDialectHelper.typeArg("tr", "rettype", "prorettype", isPre81) + ",\n" +
      PostgresDialectHelper.select(limit, isPre81) + "\n       " +
      (isPre81 ? "null dummy" : "proargmodes, pg_catalog.pg_get_expr(proargdefaults, 0) as proargdefaults") + "\n" +

      "  FROM pg_proc\n" +
      "  JOIN pg_namespace nsp ON nsp.oid=pronamespace\n" +
      "  JOIN pg_language l ON l.oid=prolang\n" +

      PostgresDialectHelper.joinType("tr", "prorettype", isPre81) + "\n" +
      PostgresDialectHelper.join(limit, isPre81) +

      "  WHERE proname = " + PostgresDialectHelper.str(proc.getName()) + " AND nsp.nspname = " +
      PostgresDialectHelper.str(DasUtil.getSchema(proc)) + "\n";

    // Each row matches one overload with this name and schema, and each adds its own CREATE OR
    // REPLACE FUNCTION statement, separated by newStatement.
    SmartStatements.poweredBy(connection).simple().noisy().execute(query, StandardExecutionMode.QUERY, StandardResultsProcessors.results(rs -> {
      while (rs.next()) {
        builder.keywords("CREATE", "OR", "REPLACE", "FUNCTION").space().qualifiedRef(proc).symbol("(");

        // The signature builder reads argument and return details from the current row, so it is
        // created anew for every row.
        PostgresDialectHelper.SignatureBuilder signatureBuilder = new PostgresDialectHelper.SignatureBuilder(isPre81, rs);

        signatureBuilder.buildArguments(builder);

        builder.symbol(")");

        builder.newLine().space(2).keyword("RETURNS").space();

        signatureBuilder.buildReturn(builder);

        String language = rs.getString("lanname");
        // A null source becomes an empty string before trimming.
        String src = ObjectUtils.notNull(rs.getString("prosrc"), "").trim();
        // C functions are written as AS 'probin', 'prosrc', that is object file then symbol; every
        // other language wraps the body in $BODY$ dollar quotes.
        if ("c".equals(language)) {
          builder.newLine().keyword("AS").newLine().
            symbol("'").plain(rs.getString("probin")).symbol("'").symbol(",").space().symbol("'").plain(src).symbol("'")
            .newLine().keyword("LANGUAGE").space().plain(language).space();
        }
        else {
          builder.newLine().keyword("AS").newLine().plain("$BODY$").newLine().plain(src).newLine().plain("$BODY$").newLine()
            .keyword("LANGUAGE").space().plain(language).space();
        }
        // Volatility codes: v maps to VOLATILE and i maps to IMMUTABLE; any other value, including
        // null, is written as STABLE.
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

        // STRICT and SECURITY DEFINER are appended only when their catalog flags are set.
        if (rs.getBoolean("proisstrict")) {
          builder.space().keyword("STRICT");
        }
        if (rs.getBoolean("prosecdef")) {
          builder.space().keyword("SECURITY DEFINER");
        }
        builder.newStatement();
      }
    }));

    // With no matching rows, the builder stays empty and the returned text is empty.
    return builder.getStatement();
  }

  @Override
  public boolean supportsSequenceDefinition() {
    return true;
  }

  @Override
  public @NotNull Pair<String, DbImplUtil.ConcatenationProps> sqlSequenceDefinition(@NotNull DasObject element) {
    // Always throws, so sequence definitions cannot be produced through this dialect.
    throw new UnsupportedOperationException("Sequence definition is not supported by Redshift");
  }

  @Override
  public boolean supportsQualifiedAsteriskInCalls() {
    return true;
  }

  @Override
  public @NotNull DdlBuilder sqlDefinePrototype(@NotNull DdlBuilder builder,
                                                @NotNull DasRoutine routine,
                                                boolean longMode,
                                                boolean withReturn) {
    Iterable<? extends DasArgument> parameters = DasUtil.getParameters(routine);
    boolean returnsTypeExplicit = false;
    String returnsTypeSpec = null;
    // An explicit return argument makes its type specification the return clause candidate.
    DasArgument returnArg = routine.getReturnArgument();
    if (returnArg != null) {
      returnsTypeExplicit = true;
      returnsTypeSpec = returnArg.getDataType().getSpecification();
    }

    int outs = 0;
    // Counts parameters whose direction is an output one, INOUT included.
    for (DasArgument parameter : parameters) if (parameter.getArgumentDirection().isOut()) outs++;

    builder.symbol("(");

    boolean first = true;
    for (DasArgument parameter : parameters) {
      if (first) first = false;
      else builder.symbol(",").space();

      DasArgument.Direction argumentDirection = parameter.getArgumentDirection();
      // In short mode a plain IN parameter shows only its type. Names and direction keywords
      // appear in long mode or for output parameters; an INOUT one is written as "in out".
      if (longMode || !argumentDirection.isIn()) {
        if (StringUtil.isNotEmpty(parameter.getName())) builder.identifier(parameter, parameter.getName()).space();

        if (argumentDirection.isOut()) {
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
          if (parameter.getArgumentDirection().isOut()) returnsTypeSpec = parameter.getDataType().getSpecification();
        }
      }
      else {
        returnsTypeSpec = "record";
      }
    }
    // The return clause is printed only for an explicit return argument when withReturn is set: "
    // returns type" in long mode, ": type" in short mode.
    if (returnsTypeExplicit && withReturn && StringUtil.isNotEmpty(returnsTypeSpec)) {
      if (longMode) builder.space().keyword("returns").space();
      else builder.plain(": ");
      builder.type(returnsTypeSpec);
    }

    return builder;
  }

  @Override
  public boolean isValidPlainIdentifier(@NotNull String identifier) {
    // A plain identifier must begin with a letter or underscore and continue with letters, digits,
    // _, $ or #; "a$1" passes these checks, "1a" fails. The superclass then applies its own rules.
    char c0 = identifier.charAt(0);
    if (!Character.isLetter(c0) && c0 != '_') return false;

    int len = identifier.length();
    for (int i = 1; i < len; i++) {
      char c = identifier.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#') return false;
    }

    return super.isValidPlainIdentifier(identifier);
  }

  @Override
  public @NotNull DdlBuilder qualifiedIdentifier(DdlBuilder builder,
                                                 @NotNull String identifier,
                                                 @Nullable DasObject object,
                                                 @NotNull DasObject qualifier) {
    final DasObject schemaObj = DasUtil.getSchemaObject(qualifier);
    // References are qualified by the enclosing schema, or else by the nearest external schema
    // ancestor.
    final DasObject base = schemaObj == null ? DasUtil.getParentOfKind(qualifier, ObjectKind.EXTERNAL_SCHEMA, false) : schemaObj;
    return builder.qualifiedRef(object, identifier, base, DasUtil.getName(base), null, null, null, null);
  }

  public boolean supportsCorrelatedSubQuery() {
    return false;
  }

  @Override
  public int getJavaTypeForNativeType(@NotNull String nativeColumnTypeName) {
    // Maps information_schema domain type names, ignoring case: character_data to CHAR,
    // cardinal_number to INTEGER and xml to VARCHAR.
    if ("character_data".equalsIgnoreCase(nativeColumnTypeName)) {
      return Types.CHAR;
    }
    else if ("cardinal_number".equalsIgnoreCase(nativeColumnTypeName)) {
      return Types.INTEGER;
    }
    else if ("xml".equalsIgnoreCase(nativeColumnTypeName)) {
      return Types.VARCHAR;
    }
    return super.getJavaTypeForNativeType(nativeColumnTypeName);
  }

  @Override
  public boolean supportsCommonTableExpression() {
    return true;
  }

  @Override
  public @NotNull DdlBuilder sqlExplainPlan(@NotNull DdlBuilder builder, @NotNull String statement, boolean analyze)
    throws UnsupportedOperationException, IllegalArgumentException {
    // The explain keyword is written before the analyze check, so a request with analyze leaves it
    // in the builder and then throws.
    builder.keywords("explain").space();

    if (analyze) {
      throw new UnsupportedOperationException("EXPLAIN ANALYZE is not supported by Redshift");
    }
    else {
      builder.plain(statement);
    }

    return builder;
  }

  @Override
  public boolean supportsLoadDatabaseList() {
    return true;
  }

  @Override
  public @NotNull List<String> tryToLoadDatabaseList(@NotNull DatabaseConnection connection)
    throws SQLException {
    // Lists the name of every non-template database, one string each.
    return DbImplUtil.executeAndGetResult(connection, "SELECT datname as name FROM pg_database WHERE datistemplate = false",
                                          DbImplUtil.RS_AS_STRING_LIST);
  }

  @Override
  public boolean hasRowId(@Nullable DasDataSource system) {
    return false;
  }

  @Override
  public @Nullable String sqlResetSearchPath() {
    // Restores the server's default search path instead of building an explicit list.
    return "set search_path to default";
  }
}
