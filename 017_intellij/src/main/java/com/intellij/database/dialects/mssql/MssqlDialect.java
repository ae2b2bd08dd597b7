/*
 * Implements the SQL Server dialect. It recognises the product by name and supplies its metadata
 * model, icon, display name and feature flags. It also builds the SQL used to fetch view and
 * routine text, row counts, query plans, the database list and a row-location column. The largest
 * part rebuilds a CREATE TABLE script by running a fixed sequence of catalog queries over one
 * SmartStatements instance: primary key columns, then columns, foreign keys and non-primary
 * indexes. Each step appends to a single DdlBuilder, so reordering the steps changes the shape of
 * the generated script.
 */
package com.intellij.database.dialects.mssql;

import com.intellij.database.Dbms;
import com.intellij.database.dataSource.DataSourceUiUtil;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dataSource.connection.statements.ClosableResultsProducer;
import com.intellij.database.dataSource.connection.statements.SmartStatements;
import com.intellij.database.dataSource.connection.statements.StandardExecutionMode;
import com.intellij.database.dataSource.connection.statements.StandardResultsProcessors;
import com.intellij.database.dialects.DatabaseDialect;
import com.intellij.database.dialects.DialectUtils;
import com.intellij.database.dialects.base.TypeHelper;
import com.intellij.database.dialects.mssql.model.MsMetaModel;
import com.intellij.database.model.DasDataSource;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasRoutine;
import com.intellij.database.model.DasTable;
import com.intellij.database.model.DataType;
import com.intellij.database.model.MetaModel;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.psi.DbElement;
import com.intellij.database.psi.DbTable;
import com.intellij.database.util.Case;
import com.intellij.database.util.Casing;
import com.intellij.database.util.DasUtil;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.DdlBuilder;
import com.intellij.database.util.JdbcUtil;
import com.intellij.database.util.QNameUtil;
import com.intellij.database.util.Version;
import com.intellij.database.view.DatabaseDialogsHelper;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * MSSQL database dialect implementation.
 */
public class MssqlDialect extends AbstractTsqlDialect implements DatabaseDialect {
  /**
   * Shared instance for callers that need this dialect without building a new one.
   */
  public static final MssqlDialect INSTANCE = new MssqlDialect();

  public MssqlDialect() {
    // Passes the SQL Server type helper and a Casing built from Case.MIXED for both of its
    // arguments.
    super(new TypeHelper.MssqlTypeHelper(), Casing.create(Case.MIXED, Case.MIXED));
  }

  @Override
  public @NotNull MetaModel getMetaModel() {
    return MsMetaModel.MODEL;
  }

  @Override
  public @NotNull Dbms getDbms() {
    return Dbms.MSSQL;
  }

  @Override
  public @NotNull Icon getIcon() {
    return AllIcons.Providers.SqlServer;
  }

  @Override
  public @NotNull String getDisplayName() {
    return "SQL Server";
  }

  /**
   * The match is case-insensitive, ignores surrounding whitespace and ignores the version. For
   * example, " Microsoft SQL Server" becomes "microsoft sql server" and matches on the "microsoft"
   * prefix. A null name returns false.
   */
  public boolean supportsProduct(@Nullable String databaseProductName, @NotNull String databaseProductVersion) {
    if (databaseProductName == null) return false;
    String lname = StringUtil.toLowerCase(databaseProductName.trim());
    return lname.startsWith("microsoft") || lname.startsWith("sql server");
  }

  @Override
  public boolean supportsInsertDefaultValues() {
    return true;
  }

  /**
   * A "money" specification is returned unchanged; every other type goes through the inherited
   * naming.
   */
  @Override
  public @NotNull String getTypeName(@NotNull DataType dataType) {
    String sqlType = dataType.getSpecification();
    if ("money".equals(sqlType)) {
      return sqlType;
    }
    return super.getTypeName(dataType);
  }

  @Override
  public boolean supportsAlterColumnDefault() {
    return true;
  }

  /**
   * Switches to the element's catalog with a bracketed USE, then calls sp_helptext with the
   * qualified name as a string literal. Single quotes are doubled, so a name like dbo.O'Hara is
   * sent as 'dbo.O''Hara'.
   */
  @Override
  public @NotNull Pair<String, DbImplUtil.ConcatenationProps> sqlViewDefinition(@NotNull DasObject element) {
    return Pair.create(
      "use [" + DasUtil.getCatalog(element) + "]\n" +
      "exec sp_helptext '" + QNameUtil.getQualifiedName(element, this).replace("'", "''") + "'",
      DbImplUtil.ConcatenationProps.TIGHT);
  }

  /**
   * Builds the same USE plus sp_helptext script as for views, applied to a routine.
   */
  @Override
  public @NotNull Pair<String, DbImplUtil.ConcatenationProps> sqlProcedureDefinition(@NotNull DasRoutine element) {
    return Pair.create(
      "use [" + DasUtil.getCatalog(element) + "]\n" +
      "exec sp_helptext '" + QNameUtil.getQualifiedName(element, this).replace("'", "''") + "'",
      DbImplUtil.ConcatenationProps.TIGHT);
  }

  /**
   * The schema is always written. The catalog is written only when qualify accepts the qualifier;
   * otherwise both catalog arguments are passed as null.
   */
  @Override
  public @NotNull DdlBuilder qualifiedIdentifier(DdlBuilder builder, @NotNull String identifier, @Nullable DasObject object, @NotNull DasObject qualifier) {
    boolean needQualify = qualify(qualifier);
    DasObject schema = DasUtil.getSchemaObject(qualifier);
    DasObject catalog = DasUtil.getCatalogObject(qualifier);
    return builder.qualifiedRef(
      object, identifier,
      schema, DasUtil.getName(schema),
      needQualify ? catalog : null,
      needQualify ? DasUtil.getName(catalog) : null,
      null, null);
  }

  /**
   * True only for a DasTable whose kind is TABLE. Any other qualifier, or a DasTable of a
   * different kind, yields false and leaves the reference without a catalog.
   */
  public boolean qualify(DasObject qualifier) {
    if (!(qualifier instanceof DasTable)) {
      return false;
    }
    ObjectKind kind = qualifier.getKind();
    return kind == ObjectKind.TABLE;
  }

  /**
   * Runs sp_spaceused on the element's qualified reference, escaped into a quoted literal, and
   * asks DbImplUtil.resultRowAsMap for the "rows" column of the result.
   */
  @Override
  public @NotNull Map<String, Object> tryToLoadTableInfo(@NotNull DbTable element, @NotNull DatabaseConnection connection)
    throws Exception {
    DdlBuilder builder = new DdlBuilder().configureFor(element);
    return DbImplUtil.resultRowAsMap(connection, String.format("EXEC sp_spaceused '%s'", DbImplUtil.escapeStr(builder.qualifiedRef(element).getStatement())),
                          "rows", "rows");
  }

  @Override
  public boolean supportsTableDefinition() {
    return true;
  }

  @Override
  public @NotNull String tryToLoadTableDefinition(@NotNull DasTable table, @NotNull DatabaseConnection connection)
    throws Exception {
    // Single quotes are doubled because these three values are pasted into N'...' literals in the
    // queries below.
    String tableName = table.getName().replace("'", "''");
    String tableSchema = DasUtil.getSchema(table).replace("'", "''");
    String tableCatalog = DasUtil.getCatalog(table).replace("'", "''");
    // Joins TABLES to COLUMNS on name, schema and catalog. There is no ORDER BY, so the columns
    // appear in the generated DDL in whatever order the server returns them.
    String columns = String.format("SELECT * FROM INFORMATION_SCHEMA.TABLES AS T INNER JOIN     INFORMATION_SCHEMA.COLUMNS AS C ON \n" +
                                   "                                    T.TABLE_NAME = C.TABLE_NAME " +
                                   "                                    AND T.TABLE_SCHEMA = C.TABLE_SCHEMA " +
                                   "                                    AND T.TABLE_CATALOG = C.TABLE_CATALOG " +
                                   " WHERE     " +
                                   " T.TABLE_NAME = N'%s' " +
                                   " AND T.TABLE_SCHEMA = N'%s' " +
                                   " AND T.TABLE_CATALOG = N'%s'", tableName, tableSchema, tableCatalog);

    // Selects the column names of the table's PRIMARY KEY constraint. Their count decides where
    // the key is written in the DDL.
    String pkColumnsQuery = String.format("SELECT U.COLUMN_NAME " +
                                          "FROM  INFORMATION_SCHEMA.TABLE_CONSTRAINTS AS C " +
                                          " INNER JOIN  INFORMATION_SCHEMA.CONSTRAINT_COLUMN_USAGE AS U ON " +
                                          "U.CONSTRAINT_NAME = C.CONSTRAINT_NAME " +
                                          " WHERE C.CONSTRAINT_TYPE = 'PRIMARY KEY' " +
                                          " AND C.TABLE_NAME = N'%s' " +
                                          " AND C.TABLE_SCHEMA = N'%s' " +
                                          " AND C.TABLE_CATALOG = N'%s'", tableName, tableSchema, tableCatalog);

    SmartStatements statements = SmartStatements.poweredBy(connection);
    // Runs before the column query so that the column loop already knows whether the key is a
    // single column.
    List<String> pkColumns = statements.simple()
      .noisy()
      .execute(pkColumnsQuery, StandardExecutionMode.QUERY, StandardResultsProcessors.listOfStrings("column_name"));
    // With one key column, "primary key" is written inline after that column; with two or more, a
    // separate table constraint is added after all columns. With none, no key is written.
    boolean isSinglePk = pkColumns.size() == 1;

    // Indentation, in spaces, applied to each column and constraint line.
    int spaces = 2;
    // A DbElement gets a builder from DatabaseDialogsHelper; any other table gets a plain builder
    // bound to this dialect.
    DdlBuilder ddl = table instanceof DbElement ? DatabaseDialogsHelper.createDdlBuilder((DbElement)table, false) : new DdlBuilder().withDialect(this);
    ddl.keywords("create", "table").space().qualifiedRef(table).space().symbol("(");

    statements.simple()
      .noisy()
      .execute(columns, StandardExecutionMode.QUERY, StandardResultsProcessors.results((ResultSet rs) -> {
        // The first flag puts commas between column lines but never before the first one.
        boolean first = true;
        while (rs.next()) {
          if (first) {
            first = false;
          }
          else {
            ddl.symbol(",");
          }

          String name = JdbcUtil.getStringSafe(rs, "column_name", null);
          String defaults = JdbcUtil.getStringSafe(rs, "column_default", null);
          String type = JdbcUtil.getStringSafe(rs, "data_type", null);
          String length = JdbcUtil.getStringSafe(rs, "character_maximum_length", null);
          String precision = JdbcUtil.getStringSafe(rs, "numeric_precision", null);
          String scale = JdbcUtil.getStringSafe(rs, "numeric_scale", null);
          String isNullableStr = JdbcUtil.getStringSafe(rs, "is_nullable", null);
          // Only the exact string "NO" marks the column NOT NULL; a null or any other value leaves
          // it nullable.
          boolean isNotNull = "NO".equals(isNullableStr);

          // A length of -1 on a non-large type stands for (max) and is replaced with
          // Integer.MAX_VALUE. For example, nvarchar with "-1" becomes 2147483647 before
          // substitution. Lengths, precisions and scales that are missing or non-numeric are
          // passed as -1.
          length = isMax(type, length) ? String.valueOf(Integer.MAX_VALUE) : length;
          String substitution = getTypeWithSubstitution(type != null ? type : "<type>",
                                                        StringUtil.parseInt(length, -1),
                                                        StringUtil.parseInt(precision, -1),
                                                        StringUtil.parseInt(scale, -1));

          // "<name>" and "<type>" placeholders keep the script well-formed when the driver returns
          // null for those fields.
          ddl.newLine().space(spaces).columnRef(name != null ? name : "<name>").space().type(substitution);

          // Compares the single key column's name with this row's column name to decide the inline
          // key.
          if (isSinglePk && pkColumns.iterator().next().equals(name)) {
            ddl.space().keywords("primary", "key");
          }

          if (defaults != null) {
            // The default is written as a literal, exactly as the text returned by COLUMN_DEFAULT.
            ddl.space().keywords("default").space().literal(defaults);
          }
          if (isNotNull) {
            ddl.space().keywords("not", "null");
          }
        }
      }));

    // Example: key columns a and b produce ", primary key (a, b)" on a new indented line.
    if (pkColumns.size() > 1) {
      ddl.symbol(",").newLine().space(spaces).keywords("primary", "key").space().symbol("(");
      boolean f = true;
      for (String pk : pkColumns) {
        if (f) {
          f = false;
        }
        else {
          ddl.symbol(",").space();
        }
        ddl.identifier(pk);
      }
      ddl.symbol(")");
    }


    // Gets only the names of the table's FOREIGN KEY constraints; their columns are read one
    // constraint at a time below.
    String fkQuery = String.format(
      "SELECT C.CONSTRAINT_NAME " +
      "FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS AS C " +
      "WHERE " +
      "     C.CONSTRAINT_TYPE = 'FOREIGN KEY' " +
      " AND C.TABLE_NAME = N'%s' " +
      " AND C.TABLE_SCHEMA = N'%s' " +
      " AND C.TABLE_CATALOG = N'%s'", tableName, tableSchema, tableCatalog);

    List<String> fkNames = statements.simple()
      .noisy()
      .execute(fkQuery, StandardExecutionMode.QUERY, StandardResultsProcessors.resultsTransformer(rs -> {
        List<String> result = ContainerUtil.newSmartList();
        while (rs.next()) {
          result.add(rs.getString("constraint_name"));
        }
        return result;
      }, ContainerUtil.emptyList()));

    for (String fkName : fkNames) {
      // For each constraint, joins its own columns with the columns of the unique constraint it
      // references, which yields the referenced table name and columns. The name is quoted with
      // single quotes doubled.
      String fkCols = String.format("" +
                                    "SELECT\n" +
                                    "    U.COLUMN_NAME AS FROM_COL," +
                                    "    K.TABLE_NAME," +
                                    "    K.COLUMN_NAME " +
                                    " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS AS C " +
                                    "  INNER JOIN INFORMATION_SCHEMA.CONSTRAINT_COLUMN_USAGE AS U ON U.CONSTRAINT_NAME = C.CONSTRAINT_NAME " +
                                    " INNER JOIN INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS R ON R.CONSTRAINT_NAME = C.CONSTRAINT_NAME " +
                                    " INNER JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE K ON K.CONSTRAINT_NAME = R.UNIQUE_CONSTRAINT_NAME " +
                                    " WHERE C.CONSTRAINT_NAME = '%s'", String.valueOf(fkName).replace("'", "''"));
      // The joins return one row for each pairing of a local column with a referenced column. A
      // two-column key therefore returns 4 rows; the linked sets reduce these to 2 names each,
      // kept in first-seen order.
      Set<String> fromCols = ContainerUtil.newLinkedHashSet();
      Set<String> toCols = ContainerUtil.newLinkedHashSet();

      // Stays as the placeholder if the query yields no rows.
      String refTableName = "<ref_table>";

      try (ClosableResultsProducer producer = statements
        .simple()
        .noisy()
        .execute(fkCols, StandardExecutionMode.QUERY)) {

        // Only the first result set is read. If the producer has none, the placeholder table and
        // empty column lists are written.
        ResultSet rs = producer.advance() ? producer.processCurrent(StandardResultsProcessors.RESULT_SET) : null;
        if (rs != null) {
          while (rs.next()) {
            // Overwritten on every row, so the last row's table name is used; all rows share one
            // constraint name.
            refTableName = rs.getString("table_name");
            ContainerUtil.addIfNotNull(fromCols, rs.getString("from_col"));
            ContainerUtil.addIfNotNull(toCols,  rs.getString("column_name"));
          }
        }
      }

      // Each foreign key becomes its own ", foreign key (...) references t (...)" line inside the
      // CREATE TABLE.
      ddl.symbol(",").newLine().space(spaces).keywords("foreign", "key").space().symbol("(");

      DialectUtils.appendStringList(ddl, fromCols);
      ddl.symbol(")");
      ddl.space().keyword("references").space().identifier(refTableName).space().symbol("(");
      DialectUtils.appendStringList(ddl, toCols);
      ddl.symbol(")");
    }

    // Closes the CREATE TABLE; the indexes that follow are separate statements after it.
    ddl.newLine().symbol(")").symbol(";");

    // Reads indexes from the sys catalog views, skipping primary-key indexes and tables shipped
    // with the server. It filters on table name and schema but not on catalog.
    String indices = String.format("select  " +
                                   "ind.name as index_name,  " +
                                   "t.name as table_name,  " +
                                   "col.name as col_name,  " +
                                   "ind.is_unique " +
                                   "from sys.indexes ind  " +
                                   "inner join sys.index_columns ic on ind.object_id = ic.object_id and ind.index_id = ic.index_id  " +
                                   "inner join sys.columns col on ic.object_id = col.object_id and ic.column_id = col.column_id  " +
                                   "inner join sys.tables t on ind.object_id = t.object_id " +
                                   "where ind.is_primary_key = 0 and t.is_ms_shipped = 0  " +
                                   "and t.name = N'%s' and schema_name(t.schema_id) = N'%s'", tableName, tableSchema);

    // Columns are grouped by index name in indexColumns, and uniqueness is recorded per index in
    // indexUnique. Both maps are filled in the same loop, so every index key has a uniqueness
    // entry.
    MultiMap<String, String> indexColumns = new MultiMap<>();
    Map<String, Boolean> indexUnique = new HashMap<>();

    try (ClosableResultsProducer producer = statements
      .simple()
      .noisy()
      .execute(indices, StandardExecutionMode.QUERY)) {

      ResultSet rs = producer.advance() ? producer.processCurrent(StandardResultsProcessors.RESULT_SET) : null;
      if (rs != null) {
        while (rs.next()) {
          String indexName = rs.getString("index_name");
          String columnName = rs.getString("col_name");
          boolean isUnique = rs.getBoolean("is_unique");
          indexColumns.putValue(indexName, columnName);
          indexUnique.put(indexName, isUnique);
        }
      }
    }

    // Each index becomes its own CREATE [UNIQUE] INDEX statement on the bare table name, without
    // schema or catalog.
    for (String i : indexColumns.keySet()) {
      Collection<String> colNames = indexColumns.get(i);
      Boolean isUnique = indexUnique.get(i);

      ddl.newLine().keywords("create").space();
      // Unboxes the stored flag; this is non-null because every key in indexColumns was also put
      // into indexUnique.
      if (isUnique) {
        ddl.keyword("unique").space();
      }
      ddl.keyword("index").space().identifier(i).space().keyword("on").space().identifier(table.getName()).space().symbol("(");
      boolean first = true;
      for (String col : colNames) {
        if (first) {
          first = false;
        }
        else {
          ddl.symbol(",").space();
        }
        ddl.identifier(col);
      }
      ddl.symbol(")").symbol(";");
    }


    return ddl.getStatement();
  }

  @Override
  public boolean supportsCommonTableExpression() {
    return true;
  }

  /**
   * Wraps the statement in SET SHOWPLAN_TEXT ON/OFF with GO separators so that the plan text is
   * returned. When analyze is false, the statement is also bracketed by SET NOEXEC ON/OFF.
   */
  @Override
  public @NotNull DdlBuilder sqlExplainPlan(@NotNull DdlBuilder builder, @NotNull String statement, boolean analyze)
    throws UnsupportedOperationException, IllegalArgumentException {
    builder.keywords("set", "showplan_text", "on").newStatement();
    builder.keywords("go").newLine();
    if (!analyze) {
      builder.keywords("set", "noexec", "on").newStatement();
    }
    builder.plain(statement).newStatement();
    if (!analyze) {
      builder.keywords("set", "noexec", "off").newStatement();
    }
    builder.keywords("go").newLine();
    builder.keywords("set", "showplan_text", "off").newStatement();
    builder.keywords("go").newLine();
    return builder;
  }

  /**
   * Emits the closing part of the plan script: NOEXEC OFF when analyze is false, then
   * SHOWPLAN_TEXT OFF, each followed by GO.
   */
  @Override
  public @NotNull DdlBuilder sqlPostExplainPlan(@NotNull DdlBuilder builder, boolean analyze)
    throws UnsupportedOperationException, IllegalArgumentException {
    if (!analyze) {
      builder.keywords("set", "noexec", "off").newStatement();
    }
    builder.keywords("go").newLine();
    builder.keywords("set", "showplan_text", "off").newStatement();
    builder.keywords("go").newLine();
    return builder;
  }

  @Override
  public boolean supportsAlterAutoIncrement() {
    return false;
  }

  @Override
  public @NotNull List<String> tryToLoadDatabaseList(@NotNull DatabaseConnection connection) throws SQLException {
    // database_id values 1 to 4 are SQL Server's system databases, so only user databases are
    // listed.
    return DbImplUtil.executeAndGetResult(connection, "SELECT [name] FROM sys.databases d WHERE d.database_id > 4", DbImplUtil.RS_AS_STRING_LIST);
  }

  /**
   * Examples: ("nvarchar", "-1") gives true; ("text", "-1") gives false; any null argument or
   * other length gives false.
   */
  private static boolean isMax(@Nullable String type, @Nullable String length) {
    return type != null && length != null && StringUtil.equals("-1", length) && !isLargeType(type);
  }

  /**
   * Matching against the four type names is case-insensitive.
   */
  private static boolean isLargeType(@Nullable String type) {
    // these types report a length of -1 without being (max) types
    return StringUtil.findIgnoreCase(type, "xml", "image", "text", "ntext");
  }

  @Override
  public boolean hasRowId(@Nullable DasDataSource system) {
    if (system == null) return false;
    Version productVersion = system.getVersion();
    return DataSourceUiUtil.isMsSql2008(productVersion);
  }

  @Override
  protected @NotNull DdlBuilder appendRowId(@NotNull DdlBuilder builder, @Nullable DasDataSource system) {
    return builder.symbol(",").space().literal("%%physloc%% as \"%%physloc%%\"");
  }
}
