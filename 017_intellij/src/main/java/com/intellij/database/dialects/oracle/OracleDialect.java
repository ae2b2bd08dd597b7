/*
 * Oracle dialect used through one shared INSTANCE. It reports fixed capability flags, maps type
 * names in both directions between Oracle's native names and java.sql.Types codes, and builds SQL
 * text that reads object definitions from the data dictionary or DBMS_METADATA. Each
 * sql*Definition method pairs its query with ConcatenationProps. The tryToLoad* methods run those
 * queries on a DatabaseConnection, taking column 1 through DbImplUtil.concatStringResults or a
 * whole row through resultRowAsMap. Object and schema names are put into string literals through
 * escapeQuotes. The explain-plan builder emits two statements that share one random statement id.
 */
package com.intellij.database.dialects.oracle;

import com.intellij.database.Dbms;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dialects.DatabaseDialect;
import com.intellij.database.dialects.DialectUtils;
import com.intellij.database.dialects.base.AbstractDatabaseDialect;
import com.intellij.database.dialects.base.TypeHelper;
import com.intellij.database.dialects.oracle.model.OraMetaModel;
import com.intellij.database.model.DasArgument;
import com.intellij.database.model.DasDataSource;
import com.intellij.database.model.DasForeignKey;
import com.intellij.database.model.DasForeignKey.RuleAction;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasRoutine;
import com.intellij.database.model.DasTable;
import com.intellij.database.model.DataType;
import com.intellij.database.model.MetaModel;
import com.intellij.database.model.meta.MetaModelImpl;
import com.intellij.database.psi.DbTable;
import com.intellij.database.util.Case;
import com.intellij.database.util.Casing;
import com.intellij.database.util.DasUtil;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.DbImplUtil.ConcatenationProps;
import com.intellij.database.util.DdlBuilder;
import com.intellij.database.util.ObjectPath;
import com.intellij.database.util.SearchPath;
import com.intellij.database.view.editors.DatabaseEditorCapabilities.ValuesCapability;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;

import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.database.model.ObjectKind.BODY;
import static com.intellij.database.model.ObjectKind.OPERATOR;
import static com.intellij.database.model.ObjectKind.ROUTINE;
import static com.intellij.database.model.ObjectKind.SCHEMA;

public class OracleDialect extends AbstractDatabaseDialect implements DatabaseDialect {
  /**
   * Holder class, so META_MODEL is built only when the JVM first initializes this class, which
   * getMetaModel triggers. It adds the kind pairs SCHEMA/OPERATOR and BODY/ROUTINE on top of
   * OraMetaModel.MODEL.
   */
  private static final class OraMetaModelExt {
    public static final MetaModel META_MODEL =
      MetaModelImpl.builder(OraMetaModel.MODEL).
        put(SCHEMA, OPERATOR).
        put(BODY, ROUTINE).
        build();
  }

  /**
   * Shared instance. The constructor is protected, so subclasses can still reuse this
   * configuration.
   */
  public static final OracleDialect INSTANCE = new OracleDialect();

  protected OracleDialect() {
    // Passes the Oracle type helper and a Casing built from Case.UPPER and Case.EXACT, in that
    // order, to the base dialect.
    super(new TypeHelper.OracleTypeHelper(), Casing.create(Case.UPPER, Case.EXACT));
  }
  @NotNull
  @Override
  public MetaModel getMetaModel() {
    return OraMetaModelExt.META_MODEL;
  }
  @NotNull
  @Override
  public Dbms getDbms() {
    return Dbms.ORACLE;
  }

  @NotNull
  @Override
  public Icon getIcon() {
    return AllIcons.Providers.Oracle;
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return "Oracle";
  }

  /**
   * Returns a java.sql.Types value for a non-Jdbc type (e.g., NVARCHAR2)
   *
   * @param nativeColumnTypeName native type
   * @return java.sql.Types code
   */
  @Override
  public int getJavaTypeForNativeType(@NotNull String nativeColumnTypeName) {
    // Each branch lowercases with Locale.ENGLISH, so matching ignores case and the default locale.
    // The timestamp branch is a prefix test, so "TIMESTAMP(6) WITH TIME ZONE" also maps to
    // Types.TIMESTAMP. Any other name goes to the base mapping.
    if (nativeColumnTypeName.toLowerCase(Locale.ENGLISH).equals("nvarchar2"))
      return Types.NVARCHAR;
    else if (nativeColumnTypeName.toLowerCase(Locale.ENGLISH).equals("nchar"))
      return Types.NCHAR;
    else if (nativeColumnTypeName.toLowerCase(Locale.ENGLISH).equals("nclob"))
      return Types.NCLOB;
    else if (nativeColumnTypeName.toLowerCase(Locale.ENGLISH).startsWith("timestamp"))
      return Types.TIMESTAMP;
    else
      return super.getJavaTypeForNativeType(nativeColumnTypeName);
  }

  @Override
  public boolean supportsSynonymDefinition() {
    return true;
  }

  @Override
  protected void sqlParameter(@NotNull DdlBuilder builder, DasArgument parameter, boolean longMode) {
    DialectUtils.sqlParameter(builder, parameter, longMode, 1, true);
  }

  @Override
  public boolean supportsAutoIncrement() {
    return true;
  }

  /**
   * Auto-increment columns can be created, but this dialect reports that they cannot be altered
   * afterwards.
   */
  @Override
  public boolean supportsAlterAutoIncrement() {
    return false;
  }

  @NotNull
  @Override
  public Pair<String, ConcatenationProps> sqlSynonymDefinition(@NotNull DasObject element) {
    // Builds a DBMS_METADATA.GET_DDL query that returns the synonym DDL as a single value, hence
    // NO_CONCAT. Name and schema are quote-doubled, so a schema O'B becomes 'O''B' inside the
    // literal.
    return Pair.create("select dbms_metadata.get_ddl('SYNONYM', '" + escapeQuotes(element.getName()) + "', '" + escapeQuotes(DasUtil.getSchema(element)) + "') from dual",
                       ConcatenationProps.NO_CONCAT);
  }

  @NotNull
  @Override
  public String tryToLoadSynonymDefinition(DasTable table, DatabaseConnection connection) throws Exception {
    // Reuses the query from sqlSynonymDefinition and reads result column 1, so the two methods
    // must stay in step.
    Pair<String, ConcatenationProps> pair = sqlSynonymDefinition(table);
    Dbms dbms = connection.getDbms();
    return DbImplUtil.concatStringResults(connection, dbms, pair.getFirst(), 1, pair.getSecond());
  }

  @Override
  public boolean supportsTableDefinition() {
    return true;
  }

  @NotNull
  @Override
  public Pair<String, ConcatenationProps> sqlTableDefinition(@NotNull DasObject element) {
    // Same GET_DDL pattern as for synonyms, with object type 'TABLE'.
    return Pair.create("select dbms_metadata.get_ddl('TABLE', '" + escapeQuotes(element.getName()) + "', '" + escapeQuotes(DasUtil.getSchema(element)) + "') from dual",
                       ConcatenationProps.NO_CONCAT);
  }

  @NotNull
  @Override
  public String tryToLoadTableDefinition(@NotNull DasTable table, @NotNull DatabaseConnection connection) throws Exception {
    Dbms dbms = connection.getDbms();
    Pair<String, ConcatenationProps> pair = sqlTableDefinition(table);
    return DbImplUtil.concatStringResults(connection, dbms, pair.getFirst(), 1, pair.getSecond());
  }

  @Override
  public boolean supportsTableInfo() {
    return true;
  }

  @NotNull
  @Override
  public Map<String, Object> tryToLoadTableInfo(@NotNull final DbTable element, @NotNull final DatabaseConnection connection)
    throws Exception {
    final Dbms dbms = connection.getDbms();
    // The aliases are double-quoted, so Oracle keeps them lowercase and keeps the space in
    // "analyzed on" rather than folding them to uppercase. Both values pass through escapeSql with
    // its flag set to true, and each LIKE declares '#' as its escape character. Returns whatever
    // row map resultRowAsMap produces for the matching ALL_TABLES row.
    final Map<String, Object> map = DbImplUtil.resultRowAsMap(
      connection,
      String.format(
        "SELECT NUM_ROWS as \"rows\", " +
        " TABLESPACE_NAME as \"tablespace\", " +
        " LAST_ANALYZED as \"analyzed on\" " +
        "FROM SYS.all_tables " +
        "WHERE owner LIKE '%s' ESCAPE '#' AND table_name LIKE '%s' ESCAPE '#'",
        DbImplUtil.escapeSql(DasUtil.getSchema(element), true, dbms),
        DbImplUtil.escapeSql(element.getName(), true, dbms)
      )
    );
    return map;
  }

  @Override
  public SearchPath tryToLoadSearchPath(@NotNull DasDataSource system, @NotNull DatabaseConnection connection) throws SQLException {
    Dbms dbms = connection.getDbms();
    // Asks the session for its current schema. An empty or null answer becomes a null SearchPath
    // rather than a path with no name.
    String x = DbImplUtil.concatStringResults(connection, dbms,
                                              "select sys_context('userenv', 'current_schema') x from dual", 1,
                                              DbImplUtil.ConcatenationProps.NO_CONCAT);
    return StringUtil.isEmpty(x) ? null : SearchPath.of(ObjectPath.create(x, SCHEMA));
  }

  @Override
  public String sqlSetSearchPath(@NotNull SearchPath path) {
    ObjectPath schemaPath = path.getCurrent();
    // Only a current entry of SCHEMA kind yields a statement. Any other kind returns null, so
    // callers must accept null.
    if (schemaPath.kind != SCHEMA) return null;
    return String.format("alter session set current_schema = %s", quoteIdentifier(schemaPath.getName(), false, false));
  }

  /**
   * Leading whitespace and case are ignored, so " ORACLE Database" matches. The version argument
   * is never consulted, and a null product name is rejected.
   */
  public boolean supportsProduct(@Nullable String databaseProductName, @NotNull String databaseProductVersion) {
    if (databaseProductName == null) return false;
    if (databaseProductName.trim().toLowerCase(Locale.ENGLISH).startsWith("oracle")) {
      return true;
    }
    return false;
  }

  @NotNull
  @Override
  public String getTypeName(@NotNull DataType dataType) {
    // A jdbcType of 0, the value of Types.NULL, means there is no JDBC code to interpret, so the
    // stored specification text is returned as is.
    if (dataType.jdbcType == 0) return dataType.getSpecification();
    String typeName = dataType.typeName;
    int jdbcType = dataType.jdbcType;
    int precision = dataType.getPrecision();
    int scale = dataType.getScale();
    if ("NUMBER".equals(typeName)) {
      // Precision 0 with scale -127 is how an unconstrained Oracle NUMBER is reported, and it
      // renders as "number". Precision 10 with scale 0 gives "number(10)", and precision 10 with
      // scale 2 gives "number(10, 2)".
      return "number" + (precision == 0 && scale == -127 ? "" : "(" + precision + (scale == 0 ? "" : ", " + scale) + ")");
    }
    // These four types become bare lowercase keywords only when the reported metadata matches
    // exactly. For example, DATE must arrive as TIMESTAMP with precision 7. Any other combination
    // falls through to the base naming.
    if ("LONG".equals(typeName) && jdbcType == Types.LONGVARCHAR && precision == 0 && scale == 0) return "long";
    if ("DATE".equals(typeName) && jdbcType == Types.TIMESTAMP && precision == 7 && scale == 0) return "date";
    if ("ROWID".equals(typeName) && jdbcType == Types.OTHER && precision == 10 && scale == 0) return "rowid";
    if ("UROWID".equals(typeName) && jdbcType == Types.OTHER && precision == 4000 && scale == 0) return "urowid";
    return super.getTypeName(dataType);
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
  @NotNull
  public ValuesCapability<RuleAction> getSupportedFkUpdate() {
    // No ON UPDATE rule is offered for foreign keys. Deletes allow NO_ACTION, SET_NULL and
    // CASCADE, and every Deferrability value is accepted.
    return ValuesCapability.unsupported(RuleAction.class);
  }

  @Override
  @NotNull
  public ValuesCapability<RuleAction> getSupportedFkDelete() {
    return ValuesCapability.supported(true, RuleAction.NO_ACTION, RuleAction.SET_NULL, RuleAction.CASCADE);
  }

  @Override
  @NotNull
  public ValuesCapability<DasForeignKey.Deferrability> getSupportedFkDeferrable() {
    return ValuesCapability.supported(true, DasForeignKey.Deferrability.values());
  }

  @NotNull
  @Override
  public DdlBuilder sqlCreateView(@NotNull DdlBuilder builder,
                                  @NotNull DasTable view,
                                  @NotNull String definition,
                                  @NotNull String checkOption) {
    return DialectUtils.getCreateViewSQL(builder, view, definition, checkOption, this);
  }

  @NotNull
  @Override
  public DdlBuilder sqlDropSequence(@NotNull DdlBuilder builder, @NotNull DasObject sequence, boolean cascade) {
    // The cascade flag is ignored here, and null is passed on to DialectUtils. The view drop below
    // does the same.
    return DialectUtils.getDropSequenceSQL(builder, sequence, null);
  }

  @NotNull
  @Override
  public DdlBuilder sqlDropView(@NotNull DdlBuilder builder, @NotNull DasTable view, boolean cascade) {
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

  @NotNull
  @Override
  public Pair<String, ConcatenationProps> sqlPackageBodyDefinition(@NotNull DasObject element) {
    // ALL_SOURCE returns the body one row per LINE, so the query is paired with TIGHT rather than
    // the NO_CONCAT used for single-value queries.
    return Pair.create(getPackageDefinitionQuery(element, "PACKAGE BODY"), ConcatenationProps.TIGHT);
  }

  @Override
  public boolean supportsPackageDefinition() {
    return true;
  }

  private static String getPackageDefinitionQuery(DasObject element, String type) {
    // The type argument is inserted without escaping. Within this class it only ever receives the
    // constants "PACKAGE" and "PACKAGE BODY".
    return "select TEXT FROM SYS.ALL_SOURCE WHERE OWNER = '" + escapeQuotes(DasUtil.getSchema(element)) + "' AND NAME = '" +
           escapeQuotes(element.getName()) + "' AND TYPE = '" + type + "' ORDER BY LINE";
  }

  /**
   * Doubles single quotes so the value can be embedded in an SQL string literal.
   */
  private static String escapeQuotes(String value) {
    // A null value comes back as null. Otherwise "it's" becomes "it''s".
    return value == null ? null : value.replace("'", "''");
  }

  @NotNull
  @Override
  public Pair<String, ConcatenationProps> sqlPackageDefinition(@NotNull DasObject element) {
    return Pair.create(getPackageDefinitionQuery(element, "PACKAGE"), ConcatenationProps.TIGHT);
  }

  @Override
  public boolean supportsSequenceDefinition() {
    return true;
  }

  @NotNull
  @Override
  public Pair<String, ConcatenationProps> sqlSequenceDefinition(@NotNull DasObject element) {
    // Same GET_DDL pattern, with object type 'SEQUENCE'.
    return Pair.create("select dbms_metadata.get_ddl('SEQUENCE', '" + escapeQuotes(element.getName()) + "', '" + escapeQuotes(DasUtil.getSchema(element)) + "') from dual",
                       ConcatenationProps.NO_CONCAT);
  }

  public boolean supportsMultipleRowInserts() {
    return false;
  }

  @Override
  public boolean supportsViewDefinition() {
    return true;
  }

  @Override
  public Pair<String, ConcatenationProps> sqlViewDefinition(@NotNull DasObject element) {
    // ALL_VIEWS holds the view text in one row, so no concatenation is requested.
    return Pair.create(
      "select TEXT FROM SYS.ALL_VIEWS WHERE OWNER = '" +
      escapeQuotes(DasUtil.getSchema(element)) +
      "' AND VIEW_NAME = '" +
      escapeQuotes(element.getName()) +
      "'", ConcatenationProps.NO_CONCAT);
  }

  @Override
  public boolean supportsProcedureDefinition() {
    return true;
  }

  @NotNull
  @Override
  public Pair<String, ConcatenationProps> sqlProcedureDefinition(@NotNull final DasRoutine element) {
    final StringBuilder result = new StringBuilder();
    result.append("select TEXT ");
    result.append("FROM SYS.ALL_SOURCE ");
    result.append("WHERE OWNER = ");
    result.append("'");
    result.append(escapeQuotes(DasUtil.getSchema(element)));
    result.append("'");
    result.append(" AND NAME = ");
    result.append("'");
    result.append(escapeQuotes(element.getName()));
    result.append("'");
    // The routine kind's enum constant name, uppercased, is used as the ALL_SOURCE TYPE value.
    // Rows are ordered by LINE and joined with TIGHT, as for packages.
    final String type = StringUtil.toUpperCase(element.getRoutineKind().name());
    result.append(" AND TYPE = ");
    result.append("'");
    result.append(StringUtil.toUpperCase(type));
    result.append("'");
    result.append(" ORDER BY LINE");
    return Pair.create(result.toString(), ConcatenationProps.TIGHT);
  }

  @Override
  public boolean isValidPlainIdentifier(@NotNull String identifier) {
    // charAt(0) requires a non-empty identifier, because an empty string throws
    // StringIndexOutOfBoundsException. The first character must be a letter, and each later one a
    // letter, digit, '_', '$' or '#'. So "A$B#1" passes this check and "1A" fails it, and the base
    // class can still reject what passes.
    if (!Character.isLetter(identifier.charAt(0))) return false;
    final int len = identifier.length();
    for (int i = 1; i < len; i++) {
      char ch = identifier.charAt(i);
      if (!(Character.isLetterOrDigit(ch) || ch == '_' || ch == '$' || ch == '#')) return false;
    }
    return super.isValidPlainIdentifier(identifier);
  }

  @NotNull
  @Override
  public DdlBuilder qualifiedIdentifier(DdlBuilder builder, @NotNull String identifier, @Nullable DasObject object, @NotNull DasObject qualifier) {
    // The schema comes from the qualifier. Only a routine that reports a package name contributes
    // a package, and that package object is taken to be the routine's DAS parent. The two null
    // arguments leave those slots of qualifiedRef empty.
    DasObject schema = DasUtil.getSchemaObject(qualifier);
    final String pkgName = qualifier instanceof DasRoutine ? ((DasRoutine)qualifier).getPackageName() : null;
    final DasObject pkg = pkgName == null ? null : qualifier.getDasParent();
    return builder.qualifiedRef(object, identifier, schema, DasUtil.getName(schema), null, null, pkg, pkgName);
  }

  public boolean supportsCorrelatedSubQuery() {
    return true;
  }

  @Override
  public boolean supportsCommonTableExpression() {
    return true;
  }

  protected String randomShorterUUID() {
    UUID uuid = UUID.randomUUID();
    // Packs the 128 UUID bits into 16 bytes, least significant half first. Base64 turns them into
    // 24 characters ending in "==", shorter than the 36-character dashed UUID form.
    ByteBuffer bb = ByteBuffer.allocate(16).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
    return Base64.getEncoder().encodeToString(bb.array());
  }

  @NotNull
  @Override
  public DdlBuilder sqlExplainPlan(@NotNull DdlBuilder builder, @NotNull final String statement, boolean analyze)
    throws UnsupportedOperationException, IllegalArgumentException {
    // Only a plain plan is possible here, so analyze mode fails before anything is written to the
    // builder.
    if (analyze) throw new UnsupportedOperationException("Oracle does not support EXPLAIN ANALYZE");
    final String uid = randomShorterUUID();
    // First statement: EXPLAIN PLAN SET statement_id = '<uid>' FOR <statement>. The statement text
    // is appended verbatim.
    builder.keywords("explain", "plan").space().keyword("set").space().plain("statement_id").symbol("=").symbol("'").plain(uid).symbol("'")
           .space().keyword("for").space().plain(statement).newStatement();
    // Second statement: reads back through DBMS_XPLAN.DISPLAY from PLAN_TABLE only the rows tagged
    // with the same uid. This keeps plans from other explains stored in that table out of the
    // result.
    builder.keyword("select").space()
           .symbol("*").space()
           .keyword("from").space()
           .keyword("table").symbol("(").plain("DBMS_XPLAN.DISPLAY").symbol("(").symbol("'").plain("PLAN_TABLE").symbol("'").symbol(",")
           .symbol("'")
           .plain(uid).symbol("'").symbol(")").symbol(")");
    return builder;
  }

  @NotNull
  @Override
  protected LimitPlace getPlaceForLimit(@Nullable DasDataSource system) {
    // Returns BOTH whatever system is passed, including null.
    return LimitPlace.BOTH;
  }

  @NotNull
  @Override
  protected DdlBuilder appendLimit(@NotNull DdlBuilder builder, @Nullable DasDataSource system, final int rows) {
    // Delegates to the inherited rowNumLimit for any system, passing the row count unchanged.
    return rowNumLimit(builder, rows);
  }

  @Override
  public boolean hasRowId(@Nullable DasDataSource system) {
    return true;
  }

  @NotNull
  @Override
  protected DdlBuilder appendRowId(@NotNull DdlBuilder builder, @Nullable DasDataSource system) {
    // Appends ", ROWID" after whatever the builder already holds, so a preceding select-list item
    // is assumed.
    return builder.symbol(",").space().literal("ROWID");
  }
}
