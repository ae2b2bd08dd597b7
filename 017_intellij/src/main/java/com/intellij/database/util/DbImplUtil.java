/*
 * Static helpers for the database tooling, grouped around a few flows. One group compares and
 * hashes grid cell values. Another builds SELECT, COUNT and WHERE SQL text through DdlBuilder and
 * DatabaseDialectEx. A third loads object definitions (views, routines, packages, sequences,
 * tables, synonyms) over a ConnectionProvider, and others resolve data sources, dialects, drivers
 * and search paths and store strings as virtual-file attributes. The query builders fill defaults
 * in public overloads and end in DatabaseDialectEx.sqlSelectAll, passing an optional callback that
 * writes the WHERE clause. The definition loaders acquire the provider, run a dialect-supplied
 * query through concatStringResults, adjust the text for the current dbms, and call release in a
 * finally block. The attribute helpers share one string enumerator field, so every stored value is
 * an integer id.
 */
package com.intellij.database.util;

import com.google.common.collect.Iterables;
import com.intellij.codeInsight.documentation.DocumentationComponent;
import com.intellij.database.DatabaseDataKeys;
import com.intellij.database.Dbms;
import com.intellij.database.DbmsExtension;
import com.intellij.database.access.ConnectionProvider;
import com.intellij.database.console.DbConsoleRootType;
import com.intellij.database.console.JdbcConsole;
import com.intellij.database.console.JdbcConsoleProvider;
import com.intellij.database.console.JdbcDriverManager;
import com.intellij.database.console.JdbcEngine;
import com.intellij.database.console.session.DatabaseSessionManager;
import com.intellij.database.dataSource.DataSourceUiUtil;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dataSource.DatabaseConnectionManager;
import com.intellij.database.dataSource.DatabaseDriver;
import com.intellij.database.dataSource.DatabaseDriverManager;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.dataSource.connection.DGDepartment;
import com.intellij.database.dataSource.connection.DatabaseDepartment;
import com.intellij.database.dataSource.connection.statements.SmartStatements;
import com.intellij.database.dataSource.connection.statements.StandardExecutionMode;
import com.intellij.database.dataSource.connection.statements.StandardResultsProcessors;
import com.intellij.database.dataSource.srcStorage.DbSrcFileSystem;
import com.intellij.database.dataSource.srcStorage.DbSrcModelStorage;
import com.intellij.database.dataSource.srcStorage.DbSrcPath;
import com.intellij.database.dataSource.srcStorage.DbSrcUtils;
import com.intellij.database.dataSource.url.JdbcUrlParser;
import com.intellij.database.dataSource.url.JdbcUrlParserUtil;
import com.intellij.database.datagrid.DataConsumer;
import com.intellij.database.datagrid.mutating.ColumnDescriptor;
import com.intellij.database.datagrid.mutating.ColumnQueryData;
import com.intellij.database.dbimport.DataImporter;
import com.intellij.database.dialects.DatabaseDialect;
import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.dialects.DatabaseDialects;
import com.intellij.database.extractors.DataExtractor;
import com.intellij.database.extractors.DisplayHtmlValuesExtractor;
import com.intellij.database.extractors.ExtractorsUtil;
import com.intellij.database.extractors.HtmlValuesExtractor;
import com.intellij.database.extractors.ObjectFormatter;
import com.intellij.database.model.DasColumn;
import com.intellij.database.model.DasDataSource;
import com.intellij.database.model.DasForeignKey;
import com.intellij.database.model.DasModel;
import com.intellij.database.model.DasNamespace;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasTable;
import com.intellij.database.model.DasTableKey;
import com.intellij.database.model.DasTypedObject;
import com.intellij.database.model.DataType;
import com.intellij.database.model.MetaModel;
import com.intellij.database.model.ModelFacade;
import com.intellij.database.model.ModelHelper;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.RawConnectionConfig;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicKey;
import com.intellij.database.model.basic.BasicModElement;
import com.intellij.database.model.basic.BasicModForeignKey;
import com.intellij.database.model.basic.BasicModModel;
import com.intellij.database.model.basic.BasicModNamedElement;
import com.intellij.database.model.basic.BasicModel;
import com.intellij.database.model.basic.BasicSourceAware;
import com.intellij.database.model.basic.BasicTableOrView;
import com.intellij.database.model.families.ModFamily;
import com.intellij.database.model.families.ModNamingFamily;
import com.intellij.database.model.properties.CascadeRule;
import com.intellij.database.psi.DbDataSource;
import com.intellij.database.psi.DbDataSourceImpl;
import com.intellij.database.psi.DbElement;
import com.intellij.database.psi.DbPackage;
import com.intellij.database.psi.DbPresentation;
import com.intellij.database.psi.DbPsiFacade;
import com.intellij.database.psi.DbRoutine;
import com.intellij.database.psi.DbTable;
import com.intellij.database.remote.jdbc.ColumnInfo;
import com.intellij.database.remote.jdbc.JdbcInjection;
import com.intellij.database.remote.jdbc.LobInfo;
import com.intellij.database.remote.jdbc.RemotePreparedStatement;
import com.intellij.database.remote.jdbc.RemoteResultSet;
import com.intellij.database.remote.jdbc.helpers.JdbcHelper;
import com.intellij.database.remote.jdbc.helpers.JdbcNativeUtil;
import com.intellij.database.remote.jdbc.helpers.PgBaseJdbcHelper;
import com.intellij.database.remote.jdbc.helpers.PgJdbcHelper;
import com.intellij.database.remote.jdbc.impl.BitString;
import com.intellij.database.run.ReservedCellValue;
import com.intellij.database.settings.DatabaseSettings;
import com.intellij.database.vfs.DatabaseElementVirtualFileImpl;
import com.intellij.database.view.DatabaseDialogsHelper;
import com.intellij.execution.rmi.RemoteUtil;
import com.intellij.injected.editor.VirtualFileWindow;
import com.intellij.lang.Language;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.application.TransactionId;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.openapi.vfs.VirtualFileWithId;
import com.intellij.openapi.vfs.encoding.EncodingManager;
import com.intellij.openapi.vfs.newvfs.FileAttribute;
import com.intellij.openapi.vfs.newvfs.persistent.VfsDependentEnum;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.sql.database.SqlDataSource;
import com.intellij.sql.dialects.SqlLanguageDialect;
import com.intellij.sql.psi.SqlAsExpression;
import com.intellij.sql.psi.SqlCommonKeywords;
import com.intellij.sql.psi.SqlCreateStatement;
import com.intellij.sql.psi.SqlCreateViewStatement;
import com.intellij.sql.psi.SqlDefinition;
import com.intellij.sql.psi.SqlElement;
import com.intellij.sql.psi.SqlExpression;
import com.intellij.sql.psi.SqlFile;
import com.intellij.sql.psi.SqlFunctionCallExpression;
import com.intellij.sql.psi.SqlIdentifier;
import com.intellij.sql.psi.SqlPsiFacade;
import com.intellij.sql.psi.SqlQueryExpression;
import com.intellij.sql.psi.SqlReferenceExpression;
import com.intellij.sql.psi.SqlResultSetExpression;
import com.intellij.sql.psi.SqlSelectClause;
import com.intellij.sql.psi.SqlSelectOption;
import com.intellij.sql.psi.SqlTableExpression;
import com.intellij.sql.psi.SqlTokenType;
import com.intellij.sql.psi.SqlWithQueryExpression;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.ListCellRendererWrapper;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ThreeState;
import com.intellij.util.ThrowableConvertor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.JBIterable;
import com.intellij.util.io.DataInputOutputUtil;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.text.CaseInsensitiveStringHashingStrategy;

import gnu.trove.TIntArrayList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.rmi.ConnectException;
import java.rmi.UnmarshalException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.swing.JComboBox;
import javax.swing.JList;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.AsyncPromise;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public class DbImplUtil {
  /**
   * Sentinel for "no row limit"; isPageSizeUnlimited treats any value below 1 as unlimited, so -1
   * passes, and getPageSize returns it when the settings do not limit page size.
   */
  private static final int UNLIMITED_PAGE_SIZE = -1;
  /**
   * Condition form of canConnectTo(DbElement), used by getDataSourcesForExec to drop data sources
   * that cannot be connected to.
   */
  public static final Condition<DbElement> CAN_CONNECT_TO = DbImplUtil::canConnectTo;
  /**
   * Extension point looked up per Dbms by getJdbcHelper; the helper decides LIKE support, escaping
   * and zoned time detection used by the WHERE builders.
   */
  private static final DbmsExtension<JdbcHelper> JDBC_HELPER_EP = new DbmsExtension<>("com.intellij.database.jdbcHelper");
  /**
   * Character written in the ESCAPE clause of LIKE conditions; composeWhereItem adds that clause
   * only when the escaped literal actually contains this character.
   */
  private static final char ESCAPE_CHAR = '#';

  /**
   * Reads column 1 of every row as a string, in row order, and consumes the result set to its end;
   * SQL NULL values are kept as null entries.
   */
  public static final ThrowableConvertor<ResultSet, List<String>, SQLException> RS_AS_STRING_LIST = rs -> {
    List<String> res = ContainerUtil.newArrayList();
    while (rs.next()) res.add(rs.getString(1));
    return res;
  };

  /**
   * Controls how concatStringResults joins values: rowSep goes between rows, colSep between
   * non-null values of one row, and lTrim/rTrim trim leading or trailing whitespace of each value
   * before it is appended. The fields are public and mutable.
   */
  public static class ConcatenationProps {

    public String rowSep;
    public String colSep;
    public boolean lTrim;
    public boolean rTrim;

    public ConcatenationProps(String rowSep, String colSep, boolean lTrim, boolean rTrim) {
      this.rowSep = rowSep;
      this.colSep = colSep;
      this.lTrim = lTrim;
      this.rTrim = rTrim;
    }

    @Override
    public String toString() {
      return "ConcatenationProps{" +
             "rowSep='" + rowSep + '\'' +
             ", colSep='" + colSep + '\'' +
             ", lTrim=" + lTrim +
             ", rTrim=" + rTrim +
             '}';
    }

    /**
     * LINES puts rows on separate lines and joins columns with one space; TIGHT joins everything
     * with no separator; NO_CONCAT is the very same instance as LINES.
     */
    public final static ConcatenationProps LINES = new ConcatenationProps("\n", " ", false, false);
    public final static ConcatenationProps TIGHT = new ConcatenationProps("", "", false, false);
    public final static ConcatenationProps NO_CONCAT = LINES;
  }

  /**
   * Marker placed in the table-related fields of columns built by makeRowId; isRowId compares with
   * ==, so only columns carrying this exact string instance are recognized.
   */
  private static final String ROW_ID = "ROW_ID";
  /**
   * Maps attribute strings to stable integer ids: writeVFSAttribute stores the id of a string, and
   * readVFSAttribute turns a stored id back into the string.
   */
  private static final VfsDependentEnum<String> myDialectAndDataSourcesEnumerator =
    new VfsDependentEnum<>("sql_dialects_and_data_sources", EnumeratorStringDescriptor.INSTANCE, 1);


  private DbImplUtil() {}


  /**
   * Treats ReservedCellValue.NULL as null, then runs the checks in order (plain equality, numeric,
   * array, CLOB); the first answer that is not UNSURE decides, and if all stay UNSURE the values
   * count as unequal. Example: Integer 1 and Long 1 fail equals, but numberEquals answers YES.
   */
  public static boolean valuesEqual(Object v1, Object v2) {
    if (v1 == ReservedCellValue.NULL) v1 = null;
    if (v2 == ReservedCellValue.NULL) v2 = null;

    // quick case
    ThreeState result = simpleEquals(v1, v2);

    if (result == ThreeState.UNSURE) result = numberEquals(v1, v2);
    if (result == ThreeState.UNSURE) result = arrayEquals(v1, v2);
    if (result == ThreeState.UNSURE) result = clobEquals(v1, v2);

    if (result == ThreeState.UNSURE) result = ThreeState.NO;

    return result.toBoolean();
  }

  /**
   * Keeps hashing consistent with valuesEqual: numbers hash from both their long and double views,
   * so Integer 1 and Long 1 hash alike; byte and char arrays hash by content, and a ClobInfo
   * hashes like its data string, matching clobEquals against a plain String.
   */
  public static int valueHashCode(Object v) {
    if (v == ReservedCellValue.NULL) v = null;
    if (v instanceof Number) {
      Number n = (Number)v;
      return Long.valueOf(n.longValue()).hashCode() * 31 + Double.valueOf(n.doubleValue()).hashCode();
    }
    if (v instanceof byte[]) return Arrays.hashCode((byte[])v);
    if (v instanceof char[]) return Arrays.hashCode((char[])v);
    if (v instanceof LobInfo.ClobInfo) return Comparing.hashcode(((LobInfo.ClobInfo)v).data);
    return Comparing.hashcode(v);
  }

  /**
   * Never answers NO, only YES or UNSURE, so values of different classes still reach the numeric,
   * array and CLOB checks.
   */
  private static ThreeState simpleEquals(Object v1, Object v2) {
    return Comparing.equal(v1, v2) ? ThreeState.YES : ThreeState.UNSURE;
  }

  /**
   * Both the long and the double views must match, so 1 and 1.5 (both long 1) differ while 2 and
   * 2.0 are equal; NaN is treated as equal to NaN, unlike the == operator.
   */
  private static ThreeState numberEquals(Object v1, Object v2) {
    Number n1 = ObjectUtils.tryCast(v1, Number.class);
    Number n2 = ObjectUtils.tryCast(v2, Number.class);
    if (n1 == null || n2 == null) return ThreeState.UNSURE;
    long l1 = n1.longValue();
    long l2 = n2.longValue();
    double d1 = n1.doubleValue();
    double d2 = n2.doubleValue();
    return ThreeState.fromBoolean(l1 == l2 && (d1 == d2 || Double.isNaN(d1) && Double.isNaN(d2)));
  }

  /**
   * Compares contents only for two arrays of the same class that are byte[] or char[]; any other
   * pair stays UNSURE.
   */
  private static ThreeState arrayEquals(Object v1, Object v2) {
    if (v1 == null || v2 == null || v1.getClass() != v2.getClass() || !v1.getClass().isArray()) {
      return ThreeState.UNSURE;
    }
    if (v1 instanceof byte[]) return ThreeState.fromBoolean(Arrays.equals((byte[])v1, (byte[])v2));
    if (v1 instanceof char[]) return ThreeState.fromBoolean(Arrays.equals((char[])v1, (char[])v2));
    return ThreeState.UNSURE;
  }

  /**
   * A truncated CLOB holds only part of its value, so it never compares equal here; two CLOBs
   * match only when both are untruncated with equal data, and a CLOB may also match a plain
   * String.
   */
  private static ThreeState clobEquals(Object v1, Object v2) {
    LobInfo.ClobInfo info1 = ObjectUtils.tryCast(v1, LobInfo.ClobInfo.class);
    LobInfo.ClobInfo info2 = ObjectUtils.tryCast(v2, LobInfo.ClobInfo.class);
    if (info1 != null && info2 != null) {
      return ThreeState.fromBoolean(!info2.isTruncated() && clobStringEquals(info1, info2.data));
    }
    else if (info1 != null && v2 instanceof String) {
      return ThreeState.fromBoolean(clobStringEquals(info1, ((String)v2)));
    }
    else if (info2 != null && v1 instanceof String) {
      return ThreeState.fromBoolean(clobStringEquals(info2, ((String)v1)));
    }
    return ThreeState.UNSURE;
  }

  private static boolean clobStringEquals(@NotNull LobInfo.ClobInfo lob, @Nullable String s) {
    return !lob.isTruncated() && Comparing.equal(lob.data, s);
  }

  /**
   * Expects the DbDataSourceImpl implementation of DbDataSource, because the cast on the non-null
   * path fails for any other class; a null argument gives null.
   */
  @Nullable
  public static DbElement findElement(@Nullable DbDataSource dataSource, @Nullable DasObject object) {
    return dataSource == null || object == null
           ? null
           : ((DbDataSourceImpl)dataSource).findElement(object);
  }

  /**
   * Builder for SQL that is executed: references are qualified and identifiers quoted.
   */
  public static DdlBuilder createBuilderForExec(@NotNull DatabaseDialectEx dialect) {
    return new DdlBuilder().withDialect(dialect).qualifyReferences(true).quoteIdentifiers(true);
  }

  /**
   * Same as createBuilderForExec but with unquoted identifiers, and with casing taken from the
   * DbDataSource among the object's parents when one exists.
   */
  public static DdlBuilder createBuilderForUIExec(@NotNull DatabaseDialectEx dialect, @Nullable DasObject object) {
    DdlBuilder builder = createBuilderForExec(dialect).quoteIdentifiers(false);
    DbElement element = getDbElement(object);
    return element != null ? builder.withCasingFor(element) : builder;
  }

  /**
   * These overloads fill the defaults: no row id column, the UNLIMITED_PAGE_SIZE sentinel unless
   * rows is given, and no filter.
   */
  public static DdlBuilder createSelectAllQuery(@NotNull DasTable databaseTable, @NotNull Dbms dbms, @Nullable DasDataSource system) {
    return createSelectAllQuery(databaseTable, dbms, system, false, UNLIMITED_PAGE_SIZE);
  }

  public static DdlBuilder createSelectAllQuery(@NotNull DasTable databaseTable, @NotNull Dbms dbms, @Nullable DasDataSource system, int rows) {
    return createSelectAllQuery(databaseTable, dbms, system, false, rows);
  }

  public static DdlBuilder createSelectAllQuery(@NotNull DasTable databaseTable,
                                                @NotNull Dbms dbms,
                                                @Nullable DasDataSource system,
                                                boolean appendRowId,
                                                int rows) {
    return createSelectAllQuery(databaseTable, dbms, system, appendRowId, rows, Collections.emptyList(), Collections.emptyList());
  }

  public static DdlBuilder createSelectAllQuery(@NotNull DasTable databaseTable,
                                                @NotNull Dbms dbms,
                                                @Nullable DasDataSource system,
                                                int rows,
                                                @NotNull Iterable<String> columnNames,
                                                @NotNull Iterable<?> values) {
    return createSelectAllQuery(databaseTable, dbms, system, false, rows, columnNames, values);
  }

  /**
   * The WHERE callback exists only when columnNames is non-empty; the dialect calls it with the
   * table alias it chose, so each condition is qualified by that alias. Names and values pair by
   * position, and composeWhereCondition stops at the shorter of the two.
   */
  private static DdlBuilder createSelectAllQuery(@NotNull DasTable databaseTable,
                                                 @NotNull Dbms dbms,
                                                 @Nullable DasDataSource system,
                                                 boolean appendRowId,
                                                 int rows,
                                                 @NotNull Iterable<String> columnNames,
                                                 @NotNull Iterable<?> values) {
    DatabaseDialectEx dialect = getDatabaseDialect(dbms);
    DdlBuilder builder = createBuilderForUIExec(dialect, databaseTable);
    BiConsumer<String, DdlBuilder> appendWhereClause = Iterables.isEmpty(columnNames) ? null : (tableNameAlias, ddlBuilder) -> {
      ddlBuilder.space().keyword("WHERE").space();
      composeWhereCondition(ddlBuilder, columnNames, values, tableNameAlias, dbms);
    };
    return createSelectAllQuery(builder, databaseTable, dialect, system, appendWhereClause, appendRowId, rows);
  }

  /**
   * Looks for a DbDataSource among the parents of object; null when there is none or object is
   * null.
   */
  @Nullable
  private static DbElement getDbElement(@Nullable DasObject object) {
    return DasUtil.getParentOfClass(object, DbDataSource.class, false);
  }

  /**
   * Writes the query into the caller's builder and returns the ColumnQueryData for each ?
   * placeholder, in placeholder order, for the caller to bind. An empty datas writes a query
   * without WHERE and returns an empty immutable list. Data whose value is null becomes IS NULL
   * and adds no entry.
   */
  @NotNull
  public static List<ColumnQueryData> createSelectAllQueryWithParameters(@NotNull DdlBuilder builder,
                                                                         @NotNull DasTable table,
                                                                         @NotNull Dbms dbms,
                                                                         @Nullable DasDataSource system,
                                                                         @NotNull List<ColumnQueryData> datas,
                                                                         int rows) {
    if (datas.isEmpty()) {
      createSelectAllQuery(builder, table, getDatabaseDialect(dbms), system, null, false, rows);
      return ContainerUtil.immutableList();
    }
    List<ColumnQueryData> newData = ContainerUtil.newArrayList();
    // newData is filled only when the dialect invokes this callback during the sqlSelectAll call
    // below, so it must be read after that call.
    BiConsumer<String, DdlBuilder> appendWhereClauseFunction = (tableNameAlias, ddlBuilder) -> {
      ddlBuilder.space().keyword("WHERE").space();
      newData.addAll(composeWhereConditionWithParameters(ddlBuilder, datas, tableNameAlias, dbms));
    };
    createSelectAllQuery(builder, table, getDatabaseDialect(dbms), system, appendWhereClauseFunction, false, rows);
    return newData;
  }

  @NotNull
  private static DdlBuilder createSelectAllQuery(@NotNull DdlBuilder builder,
                                                 @NotNull DasTable dasTable,
                                                 @NotNull DatabaseDialectEx dialect,
                                                 @Nullable DasDataSource system,
                                                 @Nullable BiConsumer<String, DdlBuilder> appendWhereClause,
                                                 boolean appendRowId,
                                                 int rows) {
    return dialect.sqlSelectAll(builder, dasTable, system, appendWhereClause, null, appendRowId, rows);
  }

  /**
   * Collects every identifier name in the parsed query and appends 1, 2, ... to alias until the
   * name is unused. Example: with t and t1 present, alias "t" yields "t2". The comparison is
   * case-sensitive, and an unparsable query returns alias unchanged.
   */
  @NotNull
  public static String findFreeAlias(@NotNull Project project, @NotNull Dbms dbms, @NotNull String query, @NotNull String alias) {
    SqlResultSetExpression expression = DbSqlUtil.parseQuery(project, DbSqlUtil.getSqlDialect(dbms), query, null);
    if (expression == null) {
      return alias;
    }

    Set<String> names = SyntaxTraverser
      .psiTraverser(expression)
      .filter(SqlIdentifier.class)
      .transform(element -> element.getName())
      .toSet();
    String result = alias;
    for (int i = 1; names.contains(result); result = alias + i++) {
    }
    return result;
  }

  /**
   * Returns only the query text of createSelectCountQueryWithOffset; null when the text cannot be
   * parsed.
   */
  @Nullable
  public static String createSelectCountQuery(@NotNull Project project, @NotNull Dbms dbms, @Nullable String queryText, @Nullable DbDataSource dataSource) {
    Pair<String,Integer> pair = createSelectCountQueryWithOffset(project, dbms, queryText, dataSource);
    return Pair.getFirst(pair);
  }

  @Nullable
  public static String createSelectCountQuery(@NotNull Project project, @NotNull Dbms dbms, @Nullable String queryText, @Nullable DbDataSource dataSource, @NotNull String alias) {
    Pair<String,Integer> result = createSelectCountQueryWithOffset(project, dbms, queryText, dataSource, alias);
    return Pair.getFirst(result);
  }


  /**
   * result.first is query
   * result.second is an offset into the query
   */
  @Nullable
  public static Pair<String, Integer> createSelectCountQueryWithOffset(@NotNull Project project, @NotNull Dbms dbms, @Nullable String queryText, @Nullable DbDataSource dataSource) {
    // Uses "t" as the alias of the wrapped subquery.
    return createSelectCountQueryWithOffset(project, dbms, queryText, dataSource, "t");
  }

  /**
   * result.first is query
   * result.second is an offset into the query
   */
  @Nullable
  public static Pair<String, Integer> createSelectCountQueryWithOffset(@NotNull Project project,
                                                                       @NotNull Dbms dbms,
                                                                       @Nullable String queryText,
                                                                       @Nullable DbDataSource dataSource,
                                                                       @NotNull String alias) {
    // Removes one trailing semicolon so the text parses as a single query; a null text is treated
    // as empty.
    queryText = queryText != null ? StringUtil.trimEnd(queryText, ";") : "";
    SqlResultSetExpression e = DbSqlUtil.parseQuery(project, DbSqlUtil.getSqlDialect(dbms), queryText, null);
    if (e == null) {
      return null;
    }

    // For a WITH query the inner query is used; if that is not a SqlQueryExpression, query stays
    // null and the code falls back to wrapping the whole text.
    SqlQueryExpression query = e instanceof SqlWithQueryExpression
                               ? ObjectUtils.tryCast(((SqlWithQueryExpression)e).getExpression(), SqlQueryExpression.class)
                               : e instanceof SqlQueryExpression
                                 ? (SqlQueryExpression)e
                                 : null;

    // dataSource serves as the casing source for the UI builder, so the generated keywords follow
    // its casing.
    DdlBuilder builder = createBuilderForUIExec(getDatabaseDialect(dbms), dataSource);

    OptionalInt offset;
    // Prefers rewriting the select list in place to COUNT(*); the offset is then the length change
    // from the rewrite. Otherwise it wraps: SELECT COUNT(*) FROM (query) alias, and the offset is
    // the head length plus the length of the generated column names. Example: without generated
    // names and with single spaces, the head "SELECT COUNT(*) FROM (" gives 22.
    if (query != null && (offset = buildOptimizedCountQuery(builder, query, queryText)).isPresent()) {
      return Pair.create(builder.getStatement(), offset.orElse(0));
    }
    else {
      DdlBuilder head = countQueryHead(builder).symbol("(");
      int currentHeadLength = head.length();
      int placeholdersOffset = appendWrappedQueryTail(head, e, queryText, alias).second;
      return Pair.create(builder.getStatement(), currentHeadLength + placeholdersOffset);
    }
  }



  /**
   * Wraps the query as SELECT * FROM (query) alias, with quoted identifiers; returns null when the
   * query cannot be parsed.
   */
  @Nullable
  public static DdlBuilder wrapSelectQuery(@NotNull Project project, @NotNull Dbms dbms, @NotNull String query, @NotNull String alias) {
    SqlResultSetExpression expression = DbSqlUtil.parseQuery(project, DbSqlUtil.getSqlDialect(dbms), query, null);
    if (expression == null) {
      return null;
    }

    DdlBuilder builder = createBuilderForExec(getDatabaseDialect(dbms));
    builder.keyword("SELECT").space().symbol("*").space()
      .keyword("FROM").space()
      .symbol("(");
    return appendWrappedQueryTail(builder, expression, query, alias).first;
  }

  /**
   * For dialects whose dbms isMicrosoft, every select-list expression that is neither an AS
   * expression nor a plain reference gets a generated name _1, _2, ... inserted right after its
   * text, so the wrapped subquery exposes named columns. Example: "SELECT a, b+1 FROM t" becomes
   * "SELECT a, b+1 _1 FROM t". The second value returned is the total length of those names, e.g.
   * 4 for _1 and _2.
   */
  @NotNull
  private static Pair<DdlBuilder, Integer> appendWrappedQueryTail(@NotNull DdlBuilder head, @NotNull SqlResultSetExpression e, @NotNull String query, @NotNull String alias) {
    boolean subqueryIsBuilt = false;
    boolean needSelectTargetAliases = head.getDialect().getDbms().isMicrosoft();
    int placeholdersOffset = 0;

    if (needSelectTargetAliases) {
      TIntArrayList endOffsets = new TIntArrayList();
      // The traverser visits select clauses at every nesting depth, and numbering runs across all
      // of them.
      for (SqlSelectClause selectClause : SyntaxTraverser.psiTraverser(e).filter(SqlSelectClause.class)) {
        for (SqlExpression expression : selectClause.getExpressions()) {
          if (!(expression instanceof SqlAsExpression) && !(expression instanceof SqlReferenceExpression)) {
            endOffsets.add(expression.getTextRange().getEndOffset());
          }
        }
      }
      // End offsets are sorted so the query text is copied forward in order, with each name
      // inserted at its expression's end.
      endOffsets.sort();
      int prevIdx = 0;
      int count = 0;
      for (int i = 0, len = endOffsets.size(); i < len; i++) {
        int offset = endOffsets.get(i);
        head.plain(query.substring(prevIdx, offset));
        String name = "_" + ++count;
        placeholdersOffset += name.length();
        head.space().columnRef(name);
        prevIdx = offset;
      }
      head.plain(query.substring(prevIdx));
      subqueryIsBuilt = true;
    }
    if (!subqueryIsBuilt) {
      head.plain(query);
    }
    return Pair.create(head.symbol(")").space().alias(alias), placeholdersOffset);
  }

  @NotNull
  private static DdlBuilder countQueryHead(@NotNull DdlBuilder builder) {
    return builder.keyword("SELECT").space()
                  .keyword("COUNT").symbol("(").symbol("*").symbol(")").space()
                  .keyword("FROM").space();
  }

  /**
   * Rewrites only plain queries; it returns empty for DISTINCT or options with a clause, for a
   * missing table expression, GROUP BY or HAVING, for any function call in the select list (it
   * might be an aggregate, which would collapse rows), and for an empty list. Otherwise the text
   * from the first to the last select expression becomes COUNT(*). Example: "SELECT a, b FROM t"
   * (18 chars) becomes "SELECT COUNT(*) FROM t" (22 chars), so the result is 4.
   */
  @NotNull
  private static OptionalInt buildOptimizedCountQuery(@NotNull DdlBuilder builder, @NotNull SqlQueryExpression query, @NotNull String queryText) {
    SqlSelectClause selectClause = query.getSelectClause();
    if (selectClause == null) {
      return OptionalInt.empty();
    }
    for (SqlSelectOption option: selectClause.getOptions()) {
      if (StringUtil.startsWithIgnoreCase(option.getOptionName(), "DISTINCT") || option.getClause() != null) {
        return OptionalInt.empty();
      }
    }

    SqlTableExpression tableExp = query.getTableExpression();
    if (tableExp == null || tableExp.getHavingClause() != null || tableExp.getGroupByClause() != null) {
      return OptionalInt.empty();
    }

    List<SqlExpression> expressions = selectClause.getExpressions();
    for (SqlExpression e: expressions) {
      if (!SyntaxTraverser.psiTraverser().withRoot(e).preOrderDfsTraversal().filter(SqlFunctionCallExpression.class).isEmpty()) {
        return OptionalInt.empty();
      }
    }

    SqlExpression firstExpression = ContainerUtil.getFirstItem(expressions);
    SqlExpression lastExpression = ContainerUtil.getLastItem(expressions);
    if (firstExpression == null || lastExpression == null) {
      return OptionalInt.empty();
    }
    int expressionsStartOffset = firstExpression.getTextRange().getStartOffset();
    int expressionsEndOffset = lastExpression.getTextRange().getEndOffset();
    // clear() drops whatever the builder held, and the rewritten text keeps everything outside the
    // select list, such as WHERE and ORDER BY.
    builder.clear()
           .plain(queryText.substring(0, expressionsStartOffset))
           .keyword("COUNT").symbol("(").symbol("*").symbol(")")
           .plain(queryText.substring(expressionsEndOffset));
    return OptionalInt.of(builder.length() - queryText.length());
  }

  /**
   * Fetches up to size rows through the remote result set, cutting LOBs to the maxLobLength
   * setting. Rows are numbered from 1, and title is formatted with the row count (so it may hold a
   * %d) before the extractor writes the rows. An empty result writes nothing, not even the title.
   */
  public static void resultSetToString(String title, ResultSet rs, int size, Dbms dbms, DataExtractor extractor, CharOut out)
    throws Exception {
    DataConsumer.Column[] columns = JdbcEngine.getColumnDescriptors(rs, dbms);
    RemoteResultSet remoteResultSet = RemoteUtil.castToRemoteNotNull(rs, RemoteResultSet.class);
    int maxLobLength = DatabaseSettings.getSettings().getMaxLobLength();
    RemoteResultSet.DataRetrievingOptions options = new RemoteResultSet.DataRetrievingOptions(Calendar.getInstance(), size, maxLobLength, false);
    List<Object[]> objects = remoteResultSet.getObjects(options);
    List<Object[]> data = RemoteUtil.handleRemoteResult(objects, List.class, extractor);
    List<DataConsumer.Row> rows = new ArrayList<>(data.size());
    if (data.isEmpty()) return;
    for (int i = 0; i < data.size(); i++) rows.add(DataConsumer.Row.create(i + 1, data.get(i)));
    out.append(String.format(title, data.size()));
    ExtractorsUtil.extract(out, dbms, false, Arrays.asList(columns), extractor, rows);
  }

  /**
   * Returns the argument itself when it already is a DbDataSource, otherwise looks it up by unique
   * id; null when no such data source is registered.
   */
  @Nullable
  public static DbDataSource getDbDataSource(@NotNull Project project, @NotNull DasDataSource database) {
    return database instanceof DbDataSource
           ? (DbDataSource)database
           : DbPsiFacade.getInstance(project).findDataSource(database.getUniqueId());
  }

  /**
   * Only LocalDataSource delegates can be connected; connected means the driver manager reports at
   * least one active configuration for the source.
   */
  public static boolean isConnected(@NotNull DbElement element) {
    Object delegate = element.getDelegate();
    Project project = element.getProject();
    return delegate instanceof LocalDataSource && isConnected(project, (LocalDataSource)delegate);
  }

  public static boolean isConnected(@NotNull Project project, @NotNull LocalDataSource delegate) {
    return !JdbcDriverManager.getDriverManager(project).getActiveConfigurations(delegate).isEmpty();
  }

  /**
   * Counts the active connections whose connection point refers to this exact data source
   * instance; identity is compared, not equals.
   */
  public static int getActiveConnectionCount(@NotNull LocalDataSource delegate) {
    int result = 0;
    for (DatabaseConnection connection : DatabaseConnectionManager.getInstance().getActiveConnections()) {
      if (delegate == connection.getConnectionPoint().getDataSource()) {
        ++result;
      }
    }
    return result;
  }

  /**
   * Null elements and data sources that are not LocalDataSource give false.
   */
  public static boolean canConnectTo(@Nullable DbElement element) {
    Object ds = element == null ? null : element.getDataSource().getDelegate();
    return ds instanceof LocalDataSource && canConnectTo((LocalDataSource)ds);
  }

  public static boolean isInLocalDataSource(@Nullable DbElement element) {
    Object ds = element == null ? null : element.getDataSource().getDelegate();
    return ds instanceof LocalDataSource;
  }

  public static boolean hasDriverFiles(@NotNull LocalDataSource dataSource) {
    return !dataSource.getClasspathElements().isEmpty();
  }

  /**
   * A source is connectable only with a non-blank URL, at least one driver classpath element and a
   * non-blank driver class.
   */
  public static boolean canConnectTo(@NotNull LocalDataSource dataSource) {
    if (StringUtil.isEmptyOrSpaces(dataSource.getUrl())) {
      return false;
    }
    else if (!hasDriverFiles(dataSource)) {
      return false;
    }
    else {
      String driverClass = dataSource.getDriverClass();
      return !StringUtil.isEmptyOrSpaces(driverClass);
    }
  }

  /**
   * Also requires the element to be writable and not busy with a data import.
   */
  public static boolean canConnectToAndModify(@Nullable DbElement element) {
    return element != null && element.isWritable() && canConnectTo(element) && !DataImporter.isBusy(element);
  }

  public static boolean canModify(@Nullable DbElement element) {
    return element != null && element.isWritable() && !DataImporter.isBusy(element);
  }

  @Nullable
  @Deprecated
  public static Connection getConnection(@NotNull DbElement element) throws Exception {
    GuardedRef<DatabaseConnection> connection = getDatabaseConnection(element);
    return connection == null ? null : connection.get().getJdbcConnection();
  }

  @Nullable
  @Deprecated
  public static GuardedRef<DatabaseConnection> getDatabaseConnection(@NotNull DbElement element) throws Exception {
    return getDatabaseConnection(element, DGDepartment.UNKNOWN);
  }

  /**
   * Returns null for non-local data sources. Otherwise it connects through the session manager
   * with the search path set to the element's namespace, then switches the JDBC catalog to the
   * element's catalog; the caller owns the returned GuardedRef.
   */
  @Nullable
  public static GuardedRef<DatabaseConnection> getDatabaseConnection(@NotNull DbElement element, @NotNull DatabaseDepartment department)
    throws Exception {
    Object ds = element.getDataSource().getDelegate();
    if (!(ds instanceof LocalDataSource)) return null;

    SearchPath path = SearchPath.of(ObjectPaths.of(DasUtil.getNamespace(element)));

    GuardedRef<DatabaseConnection> connection = DatabaseSessionManager.facade(element.getProject(), (LocalDataSource)ds, path, null, department).connect();
    JdbcUtil.setCatalogSafe(connection.get().getJdbcConnection(), DasUtil.getCatalog(element));
    return connection;
  }

  /**
   * True when the cause chain holds a ConnectException, or an UnmarshalException whose own cause
   * is an EOFException; the instanceof test also handles the case of no UnmarshalException in the
   * chain.
   */
  public static boolean isRemoteProcessDown(@NotNull Throwable e) {
    return ExceptionUtil.findCause(e, ConnectException.class) != null ||
           ExceptionUtil.findCause(e, UnmarshalException.class) instanceof UnmarshalException &&
           ((UnmarshalException)ExceptionUtil.findCause(e, UnmarshalException.class)).getCause() instanceof EOFException;
  }

  /**
   * The value goes through prepareValue first, so NULL markers, images, text, bit strings and
   * dates become bindable objects; idx is used both in the ColumnInfo and as the parameter index.
   */
  public static void setStatementParameter(@NotNull PreparedStatement statement,
                                           @NotNull ColumnDescriptor column,
                                           @Nullable Object value,
                                           @NotNull Dbms dbms,
                                           boolean needsEscaping,
                                           int idx) throws Exception {
    RemotePreparedStatement remoteStatement = RemoteUtil.castToRemoteNotNull(statement, RemotePreparedStatement.class);
    ColumnInfo info = new ColumnInfo(column.getJavaClassName(), column.getTypeName(), column.getType(), idx);
    remoteStatement.setObject(prepareValue(dbms, value), info, needsEscaping, idx);
  }

  @NotNull
  public static MetaModel getMetaModel(@NotNull Dbms dbms) {
    return ModelFacade.forDbms(dbms).getMetaModel();
  }

  @NotNull
  public static JdbcHelper getJdbcHelper(@NotNull Dbms dbms) {
    return JDBC_HELPER_EP.forDbms(dbms);
  }

  /**
   * Elements not attached to a model report Dbms.UNKNOWN.
   */
  @NotNull
  public static Dbms getDbms(@NotNull BasicElement element) {
    BasicModel model = element.getModel();
    return model == null ? Dbms.UNKNOWN : model.getDbms();
  }

  @NotNull
  public static ModelHelper getModelHelper(@NotNull BasicElement element) {
    return getModelHelper(getDbms(element));
  }

  @NotNull
  public static ModelHelper getModelHelper(@NotNull Dbms dbms) {
    return ModelFacade.forDbms(dbms).getModelHelper();
  }

  /**
   * Any action not listed, including null, maps to no_action.
   */
  public static CascadeRule asCascadeRule(DasForeignKey.RuleAction ac) {
    if (ac == DasForeignKey.RuleAction.CASCADE) return CascadeRule.cascade;
    if (ac == DasForeignKey.RuleAction.NO_ACTION) return CascadeRule.no_action;
    if (ac == DasForeignKey.RuleAction.RESTRICT) return CascadeRule.restrict;
    if (ac == DasForeignKey.RuleAction.SET_DEFAULT) return CascadeRule.set_default;
    if (ac == DasForeignKey.RuleAction.SET_NULL) return CascadeRule.set_null;
    return CascadeRule.no_action;
  }

  /**
   * Returns null when the element is null or its family for that kind is not a naming family.
   */
  public static <T extends BasicModNamedElement> ModNamingFamily<T> familyOf(@Nullable BasicModElement element,
                                                                             @NotNull ObjectKind kind) {
    ModFamily<?> res = element == null ? null : element.familyOf(kind);
    //noinspection unchecked
    return res instanceof ModNamingFamily ? (ModNamingFamily<T>)res : null;
  }

  /**
   * Sets the referenced key name to the first key of the referenced table whose column names equal
   * refColNames in the same order; if there is no match, no referenced table or no column names,
   * the name is cleared to null.
   */
  public static void resolveKey(@NotNull BasicModForeignKey fkey, @NotNull List<String> refColNames) {
    if (!refColNames.isEmpty()) {
      BasicTableOrView table = fkey.getRefTable();
      if (table != null) {
        for (BasicKey key : JBIterable.from(table.familyOf(ObjectKind.KEY)).filter(BasicKey.class)) {
          if (refColNames.equals(key.getColNames())) {
            fkey.setRefKeyName(key.getName());
            return;
          }
        }
      }
    }
    fkey.setRefKeyName(null);
  }

  /**
   * True only for a model whose root has no DATABASE family and whose dbms isMysql.
   */
  public static boolean isSchemaDbMode(BasicModModel model, Dbms family) {
    return model.getRoot().familyOf(ObjectKind.DATABASE) == null && family.isMysql();
  }

  /**
   * Derives the case modes for unquoted and quoted identifiers separately, each from its own four
   * JDBC metadata flags.
   */
  public static Casing getCasing(@NotNull Dbms dbms, @NotNull DatabaseMetaData metaData) throws SQLException {
    boolean supportsMixedCase = metaData.supportsMixedCaseIdentifiers();
    boolean storesUpperCase = metaData.storesUpperCaseIdentifiers();
    boolean storesLowerCase = metaData.storesLowerCaseIdentifiers();
    boolean storesMixedCase = metaData.storesMixedCaseIdentifiers();
    boolean supportsMixedCaseQuoted = metaData.supportsMixedCaseQuotedIdentifiers();
    boolean storesUpperCaseQuoted = metaData.storesUpperCaseQuotedIdentifiers();
    boolean storesLowerCaseQuoted = metaData.storesLowerCaseQuotedIdentifiers();
    boolean storesMixedCaseQuoted = metaData.storesMixedCaseQuotedIdentifiers();

    Case plain = getCaseMode(dbms, supportsMixedCase, storesLowerCase, storesUpperCase, storesMixedCase);
    Case quoted = getCaseMode(dbms, supportsMixedCaseQuoted, storesLowerCaseQuoted, storesUpperCaseQuoted, storesMixedCaseQuoted);
    return Casing.create(plain, quoted);
  }

  /**
   * Checks run in order: mixed-case support with as-is storage gives EXACT, or MIXED when dbms
   * isSqlite or isMicrosoft; then support alone, or as-is storage on isSybase, gives EXACT;
   * otherwise lower storage gives LOWER, upper storage gives UPPER except on isMysql, and anything
   * else gives MIXED. Example: no mixed-case support and upper-case storage gives UPPER.
   */
  private static Case getCaseMode(@NotNull Dbms dbms, boolean sensitive, boolean forceLower, boolean forceUpper, boolean asIs) {
    if (sensitive && asIs) {
      return dbms.isSqlite() || dbms.isMicrosoft() ? Case.MIXED : Case.EXACT;
    }
    else if (asIs && dbms.isSybase() || sensitive) {
      return Case.EXACT;
    }
    else {
      return forceLower ? Case.LOWER : forceUpper && !dbms.isMysql() ? Case.UPPER : Case.MIXED;
    }
  }

  /**
   * Turns grid values into objects the remote statement can bind: the NULL marker to null,
   * injectables to their injection, image and text info to their bytes, BitString to bytes and
   * dates through prepareDate; the first matching type wins and anything else passes unchanged.
   */
  @Nullable
  public static Object prepareValue(@NotNull Dbms family, @Nullable Object value) {
    return value == null || value == ReservedCellValue.NULL
           ? null
           : value instanceof JdbcInjectable
             ? ((JdbcInjectable)value).injection(family)
             : value instanceof ObjectFormatter.ImageInfo
               ? ((ObjectFormatter.ImageInfo)value).bytes
               : value instanceof ObjectFormatter.TextInfo
                 ? ((ObjectFormatter.TextInfo)value).bytes
                 : value instanceof BitString
                   ? ((BitString)value).getBytes()
                   : value instanceof Date ? prepareDate(family, (Date)value) : value;
  }

  /**
   * Timestamp and Time (subclasses of java.util.Date) pass unchanged, and so does every Date when
   * dbms isClickHouse; any other Date becomes a DateInjection holding an SQL date and a Calendar
   * for the default time zone.
   */
  @NotNull
  private static Object prepareDate(@NotNull Dbms dbms, @NotNull Date value) {
    return dbms.isClickHouse() ? value : value instanceof Timestamp ? value :
           value instanceof Time ? value : new JdbcInjection.DateInjection(Calendar.getInstance(), JdbcNativeUtil.createSqlDate(value));
  }

  /**
   * Decides by the guessed JDBC type, so columns of binary or BLOB types accept a file as a BLOB.
   */
  public static boolean canInsertBlob(@NotNull DataConsumer.Column column) {
    int type = ExtractorsUtil.guessJdbcType(column);
    return type == Types.BINARY || type == Types.BLOB || type == Types.LONGVARBINARY || type == Types.VARBINARY;
  }

  /**
   * Character, long-character, CLOB and SQLXML types accept a file as a CLOB.
   */
  public static boolean canInsertClob(@NotNull DataConsumer.Column column) {
    int type = ExtractorsUtil.guessJdbcType(column);
    return type == Types.CLOB || type == Types.NCLOB || type == Types.LONGVARCHAR || type == Types.LONGNVARCHAR
           || type == Types.NCHAR || type == Types.CHAR || type == Types.VARCHAR
           || type == Types.NVARCHAR || type == Types.SQLXML;
  }

  /**
   * Takes the file's charset from EncodingManager, passing null when none is known, and points the
   * CLOB at the path of the virtual file.
   */
  public static LobInfo.FileClobInfo clobFromFile(@NotNull VirtualFile virtualFile) {
    Charset encoding = EncodingManager.getInstance().getEncoding(virtualFile, true);
    String charset = encoding != null ? encoding.name() : null;
    File file = new File(virtualFile.getPath());
    return new LobInfo.FileClobInfo(file, charset);
  }

  @NotNull
  public static LobInfo.FileBlobInfo blobFromFile(@NotNull VirtualFile virtualFile) {
    return new LobInfo.FileBlobInfo(new File(virtualFile.getPath()));
  }

  /**
   * Uses an empty title, and turns any failure into an HTML message in sb instead of throwing.
   */
  public static void tryLoadFirstNRows(DatabaseConnection connection, String query, StringBuilder sb, int rows) {
    try {
      tryLoadFirstNRows("", connection, query, CharOut.Util.newSink(sb), rows);
    }
    catch (Exception e) {
      exceptionToHtml(e, "Unable to load table data", sb);
    }
  }

  /**
   * Does nothing for a null connection; otherwise it runs the query once and renders up to rows
   * rows as HTML into sb.
   */
  public static void tryLoadFirstNRows(String title, DatabaseConnection connection, String query, CharOut sb, int rows) throws Exception {
    if (connection == null) return;

    SmartStatements
      .poweredBy(connection)
      .simple()
      .noisy()
      .execute(
        query,
        StandardExecutionMode.QUERY,
        StandardResultsProcessors.results(rs -> {
          // Copies image info without its data (last argument null), so the preview shows only
          // format, size and dimensions.
          ObjectFormatter converter = new ObjectFormatter() {
            @Override
            public @Nullable String objectToString(@Nullable Object o, DataConsumer.Column column, Dbms dbms, boolean forDisplay) {
              Object o1 = objectToObject(o, column);
              if (o1 instanceof ObjectFormatter.ImageInfo) {
                ObjectFormatter.ImageInfo info = (ObjectFormatter.ImageInfo)o1;
                o1 = new ObjectFormatter.ImageInfo(info.format, info.width, info.height, info.size, null);
              }
              return super.objectToString(o1, column, dbms, forDisplay);
            }
          };

          HtmlValuesExtractor extractor = new DisplayHtmlValuesExtractor(DocumentationComponent.COLOR_KEY.getDefaultColor(), converter) {
            @Override
            protected String getValueAsString(@NotNull DataConsumer.Row row, @NotNull DataConsumer.Column column, @NotNull Dbms dbms, boolean forDisplay) {
              // Values longer than 50 characters are cut to their first 50 plus "...", then
              // HTML-escaped; e.g. a 60-character value shows 50 characters and the dots.
              String unescaped = super.getValueAsString(getOriginalRow(row, column), getOriginalColumn(row, column), dbms, forDisplay, false);
              return escapeChars(unescaped != null && unescaped.length() > 50? unescaped.substring(0, 50) + "..." : unescaped);
            }
          };
          resultSetToString(title, rs, rows, connection.getDbms(), extractor, sb);
        })
      );
  }

  /**
   * Appends str, a colon, a line break and the exception's toString inside code tags, then returns
   * the same builder.
   */
  public static StringBuilder exceptionToHtml(Exception e, String str, StringBuilder sb) {
    sb.append(str).append(":<br>");
    sb.append("<code>").append(e).append("</code><br>");
    return sb;
  }

  /**
   * Returns before acquiring when the dialect has no view definition query. The fetched text goes
   * after the current end of sb and is adjusted only when the query added something. For isMysql,
   * isPostgres and isOracle it is rebuilt into a full CREATE VIEW; isDerby and isSybase get a DROP
   * VIEW in front; isMicrosoft turns the first CREATE into ALTER; isH2 gets OR REPLACE inserted.
   */
  public static void tryLoadViewDefinition(ConnectionProvider provider, @NotNull DbTable element, StringBuilder sb) throws Exception {
    DatabaseDialectEx dialect = getDatabaseDialect(element);
    if (!dialect.supportsViewDefinition()) return;
    try {
      if (!provider.acquire()) return;
      Dbms dbms = element.getDataSource().getDbms();
      Pair<String, ConcatenationProps> query = dialect.sqlViewDefinition(element);
      int initialLength = sb.length();
      concatStringResults(provider.getConnection(), dbms, 0, query.first, sb, query.second);

      if (sb.length() > initialLength) {
        if (dbms.isMysql() || dbms.isPostgres() || dbms.isOracle()) {
          DdlBuilder builder1 = DatabaseDialogsHelper.createDdlBuilder(element, false);
          // sqlCreateView receives only the fetched body, and its output replaces that body in sb.
          String fullDefinition = dialect.sqlCreateView(builder1, element, sb.substring(initialLength), "").getStatement();
          sb.setLength(initialLength);
          sb.append(fullDefinition);
        }
        else if (dbms.isDerby()) {
          DdlBuilder builder = DatabaseDialogsHelper.createDdlBuilder(element, false);
          sb.insert(initialLength, dialect.sqlDropView(builder, element, true).getStatement() + ";\n");
        }
        else if (dbms.isMicrosoft()) {
          replaceTokenInDefinition(element, sb, dbms, SqlCreateViewStatement.class, SqlCommonKeywords.SQL_CREATE, SqlCommonKeywords.SQL_ALTER);
        }
        else if (dbms.isSybase()) {
          DdlBuilder builder = DatabaseDialogsHelper.createDdlBuilder(element, false);
          sb.insert(initialLength, dialect.sqlDropView(builder, element, true).newLine().keyword("GO").getStatement()+"\n");
        }
        else if (dbms.isH2()) {
          // Inserts after the first 7 characters of the fetched text, so it relies on that text
          // starting with "CREATE "; e.g. "CREATE VIEW v AS ..." becomes "CREATE OR REPLACE VIEW v
          // AS ...".
          sb.insert(initialLength + "CREATE ".length(), "OR REPLACE ");
        }
      }
    }
    finally {
      provider.release();
    }
  }

  /**
   * Resolves the local data source (null if the source is not local) and the dialect, then applies
   * the schema-control rules of the overload below.
   */
  public static DasNamespace getSearchPathObjectForSwitch(@NotNull DbDataSource dataSource,
                                                          @Nullable DasObject dasObject)
  {
    return getSearchPathObjectForSwitch(getMaybeLocalDataSource(dataSource), getDatabaseDialect(dataSource), dasObject);
  }

  /**
   * With AUTOMATIC schema control, or no local source, the usual search-path namespace is
   * returned. Under other control modes only isPostgres dialects give a result, narrowed to the
   * database level: the object itself when it is a DATABASE, the parent of a SCHEMA search-path
   * object, or that object as found. All other dialects get null, meaning no switch.
   */
  public static DasNamespace getSearchPathObjectForSwitch(@Nullable LocalDataSource dataSource,
                                                          @NotNull DatabaseDialectEx dialect,
                                                          @Nullable DasObject dasObject)
  {
    if (dasObject == null) return null;
    DatabaseDriver.SchemaControl control = dataSource == null ? DatabaseDriver.SchemaControl.AUTOMATIC : dataSource.getSchemaControl();
    if (control != DatabaseDriver.SchemaControl.AUTOMATIC) {
      if (!dialect.getDbms().isPostgres()) {
        return null;
      }
      else {
        DasNamespace object = getSearchPathObject(dialect, dasObject);
        if (dasObject.getKind() == ObjectKind.DATABASE) return ObjectUtils.tryCast(dasObject, DasNamespace.class);
        if (object != null && object.getKind() == ObjectKind.SCHEMA) return ObjectUtils.tryCast(object.getDasParent(), DasNamespace.class);
        return object;
      }
    }
    return getSearchPathObject(dialect, dasObject);
  }

  public static DasNamespace getSearchPathObjectForSwitch(@Nullable DbElement element) {
    return element == null ? null : getSearchPathObjectForSwitch(element.getDataSource(), element);
  }



  /**
   * For isSqlite the schema object is used directly. Other dialects search the parents of
   * dasObject for a namespace whose kind lies on the meta-model path from the search-path kind to
   * the root, or equals that kind when no path is known. A dialect without a search-path kind
   * gives null.
   */
  @Nullable
  public static DasNamespace getSearchPathObject(@NotNull DatabaseDialectEx dialect, @Nullable DasObject dasObject) {
    if (dialect.getDbms().isSqlite()) {
      return ObjectUtils.tryCast(DasUtil.getSchemaObject(dasObject), DasNamespace.class);
    }

    ObjectKind kind = dialect.getSearchPathObjectKind();
    List<ObjectKind> path = kind == null ? null : ObjectUtils.notNull(dialect.getMetaModel().getPathsToRoot(kind).first(), Collections.singletonList(kind));
    return kind == null ? null : DasUtil
      .dasParents(dasObject)
      .filter(DasNamespace.class)
      .find(namespace -> path.contains(namespace.getKind()));
  }

  @Nullable
  public static DasNamespace getSearchPathObject(@Nullable DbElement element) {
    return element == null ? null : getSearchPathObject(getDatabaseDialect(element), element);
  }


  /**
   * For isTransactSql dialects the statement ends with a new line and the go batch separator
   * before starting the next statement.
   */
  public static DdlBuilder endStatement(@NotNull DdlBuilder builder) {
    if (builder.getDialect().getDbms().isTransactSql()) {
      builder.newLine().keyword("go").newStatement();
    }
    else  builder.newStatement();
    return builder;
  }

  /**
   * First asks the dialect for a ready-made definition and appends it unchanged when non-empty. An
   * exception from that attempt is rethrown only if the dialect has no query-based fallback. The
   * fallback query result is prefixed per dbms, trimmed and appended; a blank result appends
   * nothing. isTransactSql definitions end with a go line, others get a semicolon unless they
   * already end with one.
   */
  public static void tryLoadProcedureDefinition(@NotNull ConnectionProvider provider, @NotNull DbRoutine element, @NotNull StringBuilder sb)
    throws Exception {
    DatabaseDialectEx dialect = getDatabaseDialect(element);
    try {
      if (!provider.acquire()) return;
      try {
        String fromDialect = dialect.tryToLoadProcedureDefinition(element, provider.getConnection());
        if (StringUtil.isNotEmpty(fromDialect)) {
          sb.append(fromDialect);
          return;
        }
      }
      catch (Exception e) {
        if (!dialect.supportsProcedureDefinition()) throw e;
      }
      if (!dialect.supportsProcedureDefinition()) return;

      Dbms dbms = getDbms(element);
      Pair<String, ConcatenationProps> query = dialect.sqlProcedureDefinition(element);
      StringBuilder definition = concatStringResults(provider.getConnection(), dbms, query.first, 0, new StringBuilder(), query.second);
      if (StringUtil.isEmptyOrSpaces(definition.toString())) return;

      DdlBuilder builder = DatabaseDialogsHelper.createDdlBuilder(element, false);
      if (dbms.isOracle()) {
        definition.insert(0, builder.keywords("create", "or", "replace").space().getStatement());
      }
      else if (dbms.isH2()) {
        // Wraps the body as create alias <name> as $$ ... $$, so the fetched text becomes the
        // alias source.
        definition.insert(0, builder.keywords("create", "alias").space().qualifiedRef(element).space().keyword("as").space().symbol("$$").
          getStatement()).append("$$");
      }
      else if (dbms.isDb2()) {
        definition.insert(0, dialect.sqlDropProcedure(builder, element).getStatement() + ";\n");
      }
      else if (dbms.isMicrosoft()) {
        replaceTokenInDefinition(element, definition, dbms, SqlCreateStatement.class, SqlCommonKeywords.SQL_CREATE, SqlCommonKeywords.SQL_ALTER);
      }
      else if (dbms.isSybase()) {
          // Chooses function when the trimmed text starts with "create function" (ignoring case),
          // otherwise procedure, then adds the qualified name and a go line before the definition.
          builder.keyword("drop").space()
            .keyword(StringUtil.startsWithIgnoreCase(definition.toString().trim(), "create function") ? "function" : "procedure").space();
          dialect.qualifiedIdentifier(builder, element.getName(), element, element);
          builder.newLine();
          builder.keyword("go").newLine();
          definition.insert(0, builder.getStatement());
      }

      String trim = definition.toString().trim();
      sb.append(trim);

      if (dbms.isTransactSql()) sb.append(DatabaseDialogsHelper.createDdlBuilder(element, false).clear().newLine().keyword("go").getStatement());
      else if (!trim.endsWith(";")) sb.append(";");
    }
    finally {
      provider.release();
    }
  }

  /**
   * Parses sb as a read-only file of the dbms SQL dialect, skips elements until the first defClazz
   * instance, then takes the first token of type fromToken. That token is replaced by toToken's
   * text in the letter case of the original (EXACT if unknown), so a lower-case keyword gets a
   * lower-case replacement. PSI offsets match sb because the file text is sb itself; nothing
   * changes if no token is found.
   */
  private static void replaceTokenInDefinition(@NotNull DbElement element,
                                               @NotNull StringBuilder sb,
                                               @NotNull Dbms dbms,
                                               @NotNull Class<? extends SqlDefinition> defClazz,
                                               @NotNull SqlTokenType fromToken,
                                               @NotNull SqlTokenType toToken) {
    SqlFile psi = SqlPsiFacade.getInstance(element.getProject()).createROFile(DbSqlUtil.getSqlDialect(dbms), sb.toString());
    SyntaxTraverser<PsiElement> st = SyntaxTraverser.psiTraverser(psi);
    PsiElement keyword = st.traverse().skipWhile(Conditions.notInstanceOf(defClazz)).filter(Conditions.compose(st.api.TO_TYPE, Conditions.equalTo(fromToken))).first();
    if (keyword != null) {
      TextRange r = st.api.rangeOf(keyword);
      int startOffset = r.getStartOffset();
      int endOffset = r.getEndOffset();
      String replacement = ObjectUtils.notNull(Case.forString(sb.substring(startOffset, endOffset)), Case.EXACT).apply(toToken.toString());
      sb.replace(startOffset, endOffset, replacement);
    }
  }

  /**
   * Counts tables, foreign and virtual tables, views and materialized views as data tables; null
   * gives false.
   */
  public static boolean isDataTable(@Nullable DasTable info) {
    if (info == null) return false;
    return isDataTable(info.getKind());
  }

  public static boolean isDataTable(@Nullable ObjectKind kind) {
    return ArrayUtil.contains(kind, ObjectKind.TABLE, ObjectKind.FOREIGN_TABLE, ObjectKind.VIRTUAL_TABLE, ObjectKind.VIEW, ObjectKind.MAT_VIEW);
  }

  /**
   * Foreign tables are editable except when dbms isRedshift; views never are.
   */
  public static boolean isEditableTable(@NotNull Dbms dbms, @Nullable ObjectKind kind) {
    return kind == ObjectKind.TABLE || kind == ObjectKind.VIRTUAL_TABLE || kind == ObjectKind.FOREIGN_TABLE && !dbms.isRedshift();
  }

  /**
   * Falls back to the generic dialect unless the data source is the DbDataSourceImpl
   * implementation.
   */
  @NotNull
  public static DatabaseDialectEx getDatabaseDialect(@NotNull DbElement element) {
    DbDataSource dataSource = element.getDataSource();
    return dataSource instanceof DbDataSourceImpl ? ((DbDataSourceImpl)dataSource).getDatabaseDialect() : DatabaseDialects.getGenericDialect();
  }

  /**
   * True for UNKNOWN and for any dbms whose SQL dialect lookup resolves to UNKNOWN.
   */
  public static boolean isGeneric(@NotNull Dbms dbms) {
    return dbms == Dbms.UNKNOWN || DbSqlUtil.getSqlDialect(dbms).getDbms() == Dbms.UNKNOWN;
  }

  /**
   * Also true for UNKNOWN itself, even though isGeneric(UNKNOWN) is true.
   */
  public static boolean hasSpecificImplementation(@NotNull Dbms dbms) {
    return dbms == Dbms.UNKNOWN || !isGeneric(dbms);
  }

  @NotNull
  public static Dbms getDbms(@NotNull DbElement element) {
    return element.getDataSource().getDbms();
  }

  @NotNull
  public static Dbms getDbms(@NotNull JdbcConsole console) {
    return console.getDataSource().getDbms();
  }

  @NotNull
  public static DatabaseDialectEx getDatabaseDialect(@NotNull JdbcConsole console) {
    return getDatabaseDialect(console.getDataSource());
  }

  /**
   * Uses the generic dialect when the dbms cannot be guessed or has no dialect.
   */
  @NotNull
  public static DatabaseDialectEx getDatabaseDialect(@NotNull RawConnectionConfig connectionInfo) {
    return ObjectUtils.notNull(guessDatabaseDialect(connectionInfo), DatabaseDialects.getGenericDialect());
  }

  @Nullable
  public static DatabaseDialectEx guessDatabaseDialect(@Nullable RawConnectionConfig connectionInfo) {
    return guessDatabaseDialect(guessDbms(connectionInfo));
  }

  /**
   * A DasDataSource reports its own dbms; any other config is classified by Dbms.forConnection.
   */
  @NotNull
  public static Dbms guessDbms(@Nullable RawConnectionConfig connectionInfo) {
    return connectionInfo instanceof DasDataSource
           ? ((DasDataSource)connectionInfo).getDbms()
           : Dbms.forConnection(connectionInfo);
  }

  @NotNull
  public static DatabaseDialectEx getDatabaseDialect(@Nullable Dbms dbms) {
    return ObjectUtils.chooseNotNull(guessDatabaseDialect(dbms), DatabaseDialects.getGenericDialect());
  }

  /**
   * Null and UNKNOWN give null without a lookup.
   */
  @Nullable
  public static DatabaseDialectEx guessDatabaseDialect(@Nullable Dbms dbms) {
    return dbms != null && dbms != Dbms.UNKNOWN ? DatabaseDialects.findByDbms(dbms) : null;
  }

  @Nullable
  public static DatabaseDialect guessDatabaseDialect(@Nullable DasObject object) {
    return guessDatabaseDialect(guessDbms(object));
  }

  /**
   * Unwraps one DbElement level. A BasicElement gives its model's dbms, or null when it has no
   * model; an SqlElement gives the dbms of its file's language when that is an SqlLanguageDialect;
   * anything else gives null.
   */
  @Nullable
  public static Dbms guessDbms(@Nullable DasObject object) {
    Object o = object instanceof DbElement ? ((DbElement)object).getDelegate() : object;
    return o instanceof BasicElement ?
           ((BasicElement)o).getModel() == null ? null :
           ((BasicElement)o).getModel().getDbms() :
           o instanceof SqlElement ?
           ((SqlElement)o).getContainingFile().getLanguage() instanceof SqlLanguageDialect ?
           ((SqlLanguageDialect)((SqlElement)o).getContainingFile().getLanguage()).getDbms() : null : null;
  }

  /**
   * False only when a dialect is found, the dbms isMysql and the data source is read-only.
   */
  public static boolean supportsDynamicSchemaSwitching(@NotNull LocalDataSource dataSource) {
    DatabaseDialectEx dialect = guessDatabaseDialect(dataSource);
    return dialect == null || !dataSource.getDbms().isMysql() || !dataSource.isReadOnly();
  }



  /**
   * Loads the package spec or body depending on spec. When the text starts with "package" or
   * "PACKAGE" (other mixed cases are not matched), "CREATE OR REPLACE " is prepended in the case
   * detected from the first 7 characters, e.g. "package body x" gets a lower-case prefix.
   */
  public static void tryLoadPackageDefinition(ConnectionProvider provider, @NotNull DbPackage element, boolean spec, StringBuilder sb)
    throws Exception {
    DatabaseDialectEx dialect = getDatabaseDialect(element);
    if (!dialect.supportsPackageDefinition()) return;

    Dbms dbms = element.getDataSource().getDbms();
    try {
      if (!provider.acquire()) return;

      Pair<String, ConcatenationProps> query = spec ? dialect.sqlPackageDefinition(element) : dialect.sqlPackageBodyDefinition(element);
      StringBuilder def = concatStringResults(provider.getConnection(), dbms, query.first, 0, new StringBuilder(), query.second);
      Case caseMode = ObjectUtils.notNull(Case.forString(def.substring(0, Math.min(def.length(), 7))), Case.EXACT);
      if (StringUtil.startsWith(def, "package") || StringUtil.startsWith(def, "PACKAGE")) {
        def.insert(0, caseMode.apply("CREATE OR REPLACE "));
      }
      sb.append(def);
    }
    finally {
      provider.release();
    }
  }

  /**
   * The DROP SEQUENCE statement is built before acquiring; sb receives drop plus definition only
   * when the query added text after the drop, otherwise nothing.
   */
  public static void tryLoadSequenceDefinition(ConnectionProvider provider, DbTable element, StringBuilder sb) throws Exception {
    DatabaseDialectEx dialect = getDatabaseDialect(element);
    if (!dialect.supportsSequenceDefinition()) return;

    Dbms dbms = element.getDataSource().getDbms();
    StringBuilder builder = new StringBuilder();
    String drop = dialect.sqlDropSequence(DatabaseDialogsHelper.createDdlBuilder(element, false), element, false).getStatement() + ";\n";
    builder.append(drop);
    try {
      if (!provider.acquire()) return;

      Pair<String, ConcatenationProps> query = dialect.sqlSequenceDefinition(element);
      concatStringResults(provider.getConnection(), dbms, query.first, 0, builder, query.second);
      if (builder.length() > drop.length()) sb.append(builder);
    }
    finally {
      provider.release();
    }
  }

  /**
   * The dialect loads the whole table definition; blank results are ignored.
   */
  public static void tryLoadTableDefinition(ConnectionProvider provider, DbTable element, StringBuilder sb) throws Exception {
    DatabaseDialectEx dialect = getDatabaseDialect(element);
    if (!dialect.supportsTableDefinition()) return;

    try {
      if (!provider.acquire()) return;
      String sql = dialect.tryToLoadTableDefinition(element, provider.getConnection());
      if (!StringUtil.isEmptyOrSpaces(sql)) sb.append(sql);
    }
    finally {
      provider.release();
    }
  }

  /**
   * Returns an empty map when the dialect has no table info or the provider cannot be acquired.
   */
  public static Map<String, Object> tryLoadTableInfo(ConnectionProvider provider, DbTable element) throws Exception {
    DatabaseDialectEx dialect = getDatabaseDialect(element);
    if (!dialect.supportsTableInfo()) return Collections.emptyMap();

    try {
      if (!provider.acquire()) return Collections.emptyMap();
      return dialect.tryToLoadTableInfo(element, provider.getConnection());
    }
    finally {
      provider.release();
    }
  }

  /**
   * Guarded by the same supportsTableDefinition flag as table definitions; empty results are
   * ignored.
   */
  public static void tryLoadSynonymDefinition(ConnectionProvider provider, DbTable element, StringBuilder sb) throws Exception {
    DatabaseDialectEx dialect = getDatabaseDialect(element);
    if (!dialect.supportsTableDefinition()) return;

    try {
      if (!provider.acquire()) return;
      String sql = dialect.tryToLoadSynonymDefinition(element, provider.getConnection());
      if (!StringUtil.isEmpty(sql)) sb.append(sql);
    }
    finally {
      provider.release();
    }
  }

  /**
   * Typed objects with a known type give an arrow and the type; tables give their column names in
   * parentheses, joined by commas. Otherwise the result is null, including typed objects of
   * UNKNOWN type, which never reach the table branch.
   */
  @Nullable
  public static String getCustomTypeShortDescription(@Nullable Object delegate) {
    if (delegate instanceof DasTypedObject) {
      DataType type = ((DasTypedObject)delegate).getDataType();
      if (type != DataType.UNKNOWN) {
        return DbPresentation.arrow() + " " + type.toString();
      }
    }
    else if (delegate instanceof DasTable) {
      JBIterable<String> names = DasUtil.getColumns((DasTable)delegate).transform(DasUtil.TO_NAME);
      if (!names.isEmpty()) {
        return "(" + StringUtil.join(names, ", ") + ')';
      }
    }
    return null;
  }

  public static boolean isDatabaseVirtualFile(@Nullable VirtualFile file) {
    if (file == null) return false;
    return DbSrcUtils.isDbSrcFile(file) || file instanceof DatabaseElementVirtualFileImpl;
  }

  /**
   * Database source files are resolved through the data-source id stored with the file; element
   * files find their own data source; other files give null.
   */
  @Nullable
  public static DbDataSource findDataSource(@NotNull Project project, @Nullable VirtualFile file) {
    if (DbSrcUtils.isDbSrcFile(file)) {
      return DbPsiFacade.getInstance(project).findDataSource(DbSrcUtils.getDataSource(file));
    }
    else if (file instanceof DatabaseElementVirtualFileImpl) {
      DatabaseElementVirtualFileImpl dbFile = (DatabaseElementVirtualFileImpl)file;
      return dbFile.findDataSource(project);
    }
    return null;
  }

  @Nullable
  public static DbElement findElement(@NotNull Project project, @Nullable VirtualFile file) {
    if (DbSrcUtils.isDbSrcFile(file)) return DbSrcUtils.findDbElement(project, file.getPath(), DbElement.class, false);
    if (file instanceof DatabaseElementVirtualFileImpl) return ((DatabaseElementVirtualFileImpl)file).findElement(project);
    return null;
  }

  /**
   * For database source files the kind comes from the path through ObjectKind.ourKinds and is null
   * when that lookup has no entry.
   */
  @Nullable
  public static ObjectKind getKind(@NotNull VirtualFile file) {
    if (DbSrcUtils.isDbSrcFile(file)) return ObjectKind.ourKinds.get(DbSrcUtils.getKind(file.getPath()));
    if (file instanceof DatabaseElementVirtualFileImpl) return ((DatabaseElementVirtualFileImpl)file).getObjectKind();
    return null;
  }

  /**
   * Source storage is tried first. Without a stored file, NONE, DATABASE and SCHEMA objects have
   * no file, data tables get a database element file, and everything else uses the element's own
   * virtual file.
   */
  @Nullable
  public static VirtualFile findSourceVirtualFile(@NotNull DbElement o, boolean refresh) {
    ObjectKind kind = o.getKind();
    VirtualFile file = findVirtualFileInSourceStorage(o, false, refresh);
    if (file != null) return file;

    if (kind == ObjectKind.NONE || kind == ObjectKind.DATABASE || kind == ObjectKind.SCHEMA) {
      return null;
    }
    else if (isDataTable(kind)) {
      return DatabaseElementVirtualFileImpl.findFile(o, true);
    }
    else {
      return o.getVirtualFile();
    }
  }

  /**
   * Only elements whose delegate is BasicSourceAware have stored sources; original=true returns
   * the base file behind the storage file instead of the storage file itself.
   */
  @Nullable
  public static VirtualFile findVirtualFileInSourceStorage(@Nullable DbElement o, boolean original, boolean refresh) {
    Object delegate = o == null ? null : o.getDelegate();
    if (delegate instanceof BasicSourceAware) {
      VirtualFile vf = DbSrcUtils.findDbSrcFile(o.getDataSource(), DbSrcPath.of(o), refresh);
      if (vf != null) return original ? DbSrcFileSystem.getInstance().getBaseFile(vf, false) : vf;
    }
    return null;
  }

  /**
   * Reads the base file's text; an I/O failure gives null, as does a missing file.
   */
  @Nullable
  public static String loadDefinitionFromStorage(@Nullable DbElement o) {
    VirtualFile file = findVirtualFileInSourceStorage(o, true, false);
    if (file == null) return null;
    try {
      return VfsUtilCore.loadText(file);
    }
    catch (IOException e) {
      return null;
    }
  }

  public static boolean canSwitchTo(@NotNull SearchPath to, @NotNull DatabaseDialectEx dialect) {
    return dialect.sqlSetSearchPath(to) != null;
  }

  /**
   * FORBID schema control never switches. When the dialect cannot set the requested path and the
   * current element is a schema, the code falls back to switching to its enclosing database.
   */
  @Nullable
  public static String getSearchPathSql(@NotNull SearchPath to,
                                        @NotNull LocalDataSource dataSource,
                                        @NotNull DatabaseDialectEx dialect) {
    if (dataSource.getSchemaControl() == DatabaseDriver.SchemaControl.FORBID) return null;
    String setSchemaSql = dialect.sqlSetSearchPath(to);
    if (setSchemaSql != null) return setSchemaSql;

    ObjectPath current = to.getCurrent();
    ObjectPath db = current.kind != ObjectKind.SCHEMA ? null : current.findParent(ObjectKind.DATABASE, true);
    return db == null ? null : dialect.sqlSetSearchPath(SearchPath.of(db));
  }

  /**
   * Applies only when schema control is not FORBID and the dbms isClickHouse: the JDBC catalog is
   * set to the name of the schema found up the current path. false means nothing was switched.
   */
  public static boolean switchSchemaThroughJdbc(@NotNull SearchPath path,
                                                @NotNull DatabaseConnection connection,
                                                @NotNull LocalDataSource dataSource) throws SQLException {
    if (dataSource.getSchemaControl() != DatabaseDriver.SchemaControl.FORBID && dataSource.getDbms().isClickHouse()) {
      ObjectPath schema = path.getCurrent().findParent(ObjectKind.SCHEMA, false);
      if (schema == null) return false;

      String name = schema.name;
      connection.getJdbcConnection().setCatalog(name);
      return true;
    }

    return false;
  }

  /**
   * Prefers the primary key columns, matched by name ignoring case and kept in descriptor order.
   * Example: PK column ID with descriptors id, name gives [id]. If there is no key, or none of its
   * columns is among the descriptors, every descriptor that isSuitable for comparison is used.
   */
  @NotNull
  public static <T extends ColumnDescriptor> List<T> getWhereClauseColumns(@Nullable DasTable table,
                                                                           @NotNull List<T> descriptors,
                                                                           @NotNull Dbms dbms) {
    DasTableKey primaryKey = table == null ? null : DasUtil.getPrimaryKey(table);
    List<T> result = ContainerUtil.newArrayListWithCapacity(descriptors.size());
    if (primaryKey != null) {
      Set<String> set = ContainerUtil.newTroveSet(CaseInsensitiveStringHashingStrategy.INSTANCE);
      ContainerUtil.addAll(set, primaryKey.getColumnsRef().names());
      result.addAll(ContainerUtil.filter(descriptors, it -> set.contains(it.getName())));
    }
    if (!result.isEmpty()) return result;
    result.addAll(ContainerUtil.filter(descriptors, it -> DbImplUtil.isSuitable(it, dbms)));
    return result;
  }



  /**
   * Only on Windows, and only for drivers identified by one of these ids or driver classes.
   */
  public static boolean supportsDomainAuth(@Nullable DatabaseDriver driver) {
    return SystemInfo.isWindows &&
           driver != null &&
           ("sqlserver.ms".equals(driver.getId()) ||
            "sqlserver.jtds".equals(driver.getId()) ||
            "com.microsoft.sqlserver.jdbc.SQLServerDriver".equals(driver.getDriverClass()) ||
            "net.sourceforge.jtds.jdbc.Driver".equals(driver.getDriverClass()));
  }

  public static boolean isSchema(@NotNull DasObject object) {
    return isSchema(object.getKind());
  }

  public static boolean isSchema(@NotNull ObjectKind kind) {
    return kind == ObjectKind.SCHEMA || kind == ObjectKind.EXTERNAL_SCHEMA;
  }

  public static boolean isRoutine(@NotNull ObjectKind kind) {
    return kind == ObjectKind.ROUTINE || kind == ObjectKind.AGGREGATE;
  }

  /**
   * For objects other than ROOT and DATABASE, returns the nearest namespace among the parents. For
   * root and database objects it walks descendants, expanding only through ROOT and DATABASE
   * nodes, and returns the schema if exactly one is found, else the database if exactly one is
   * found, else null.
   */
  @Nullable
  public static DasNamespace getTopSingleNamespace(@Nullable DasObject object) {
    ObjectKind kind = object == null ? null : object.getKind();
    if (kind != ObjectKind.ROOT && kind != ObjectKind.DATABASE) {
      return DasUtil.dasParents(object).filter(DasNamespace.class).first();
    }
    JBIterable<DasObject> ns = DasUtil
      .dasTraverser()
      .withRoot(object)
      .expand(Conditions.compose(DasUtil.TO_KIND, k -> k == ObjectKind.ROOT || k == ObjectKind.DATABASE))
      .traverse();
    DasObject result = ns.filter(DasUtil.byKind(ObjectKind.SCHEMA)).single();
    if (result == null) result = ns.filter(DasUtil.byKind(ObjectKind.DATABASE)).single();
    return result instanceof DasNamespace ? (DasNamespace)result : null;
  }

  public static boolean supportsReadOnlyChangeOnTheFly(@NotNull Dbms dbms) {
    return !dbms.isSqlite();
  }

  public static boolean supportsReadOnlyChangeDuringTx(@NotNull Dbms family) {
    return family == Dbms.MYSQL;
  }

  /**
   * Matches the file's path against each data source's URL parameter "file", made absolute and
   * system-independent; the first match wins.
   */
  @Nullable
  public static DbDataSource findDataSourceByFile(@NotNull Project project, @Nullable VirtualFile file) {
    if (file == null) return null;
    for (DbDataSource dataSource : DbPsiFacade.getInstance(project).getDataSources()) {
      LocalDataSource d = getMaybeLocalDataSource(dataSource);
      JdbcUrlParser parsed = JdbcUrlParserUtil.parsed(d);
      String path = parsed == null ? null : parsed.getParameter("file");
      if (path == null) continue;
      String adjusted = FileUtil.toSystemIndependentName(PathManager.getAbsolutePath(path));
      if (Comparing.equal(adjusted, file.getPath())) return dataSource;
    }
    return null;
  }

  /**
   * Returns the concatenation as a trimmed string built in a fresh StringBuilder.
   */
  public static String concatStringResults(DatabaseConnection connection, Dbms dbms, String query, int forcedColumn, ConcatenationProps props) throws SQLException {
    return concatStringResults(connection, dbms, query, forcedColumn, new StringBuilder(), props).toString().trim();
  }

  /**
   * Same as the overload below with forcedColumn and query swapped in the signature; it only
   * reorders the arguments.
   */
  public static StringBuilder concatStringResults(DatabaseConnection connection,
                                                  Dbms dbms,
                                                  int forcedColumn,
                                                  String query,
                                                  StringBuilder sb,
                                                  ConcatenationProps props) throws SQLException {
    return concatStringResults(connection, dbms, query, forcedColumn, sb, props);
  }

  /**
   * Runs the query and feeds every result set into sb; each set is appended without a row
   * separator between sets.
   */
  public static StringBuilder concatStringResults(DatabaseConnection connection,
                                                  Dbms dbms,
                                                  String query,
                                                  int forcedColumn,
                                                  StringBuilder sb,
                                                  ConcatenationProps props) throws SQLException {
    SmartStatements
      .poweredBy(connection)
      .simple()
      .noisy()
      .execute(query, StandardExecutionMode.QUERY, StandardResultsProcessors.allResults(rs -> concatStringResults(rs, dbms, forcedColumn, sb, props)));
    return sb;
  }


  /**
   * forcedColumn > 0 reads only that 1-based column, otherwise all columns are read. Only string
   * and CLOB values are appended; others are skipped. A row separator goes in once this call has
   * added text, and a column separator between appended values of one row. With LINES, rows (a, b)
   * and (c, null) give "a b\nc". Trailing spaces are then cut from the end of sb, which may reach
   * text that was there before the call.
   */
  protected static void concatStringResults(ResultSet rs, Dbms dbms, int forcedColumn, StringBuilder sb, ConcatenationProps props) throws SQLException {
    DataConsumer.Column[] columns = JdbcEngine.getColumnDescriptors(rs, dbms);
    int columnCount = columns.length;
    int start = sb.length();
    while (rs.next()) {
      CharSequence s;
      if (start != sb.length()) sb.append(props.rowSep);
      int rowStart = sb.length();
      for (int i = forcedColumn > 0? forcedColumn : 1; i <= (forcedColumn > 0? forcedColumn : columnCount); i++) {
        s = extractString(rs.getObject(i));
        if (s != null) {
          if (props.lTrim) s = StringUtil.trimLeading(s);
          if (props.rTrim) s = StringUtil.trimTrailing(s);
          if (rowStart != sb.length()) sb.append(props.colSep);
          sb.append(s);
        }
      }
    }
    int trimmedLen = sb.length();
    while (trimmedLen != 0 && sb.charAt(trimmedLen - 1) == ' ') {
      trimmedLen--;
    }
    sb.setLength(trimmedLen);
  }

  /**
   * Reads a CLOB whole with getSubString from position 1, JDBC positions being 1-based; the length
   * is cast to int.
   */
  @Nullable
  private static CharSequence extractString(@Nullable Object object) throws SQLException {
    if (object instanceof CharSequence) return (CharSequence)object;
    if (object instanceof Clob) {
      Clob clob = (Clob)object;
      return clob.getSubString(1, (int)clob.length());
    }
    return null;
  }

  public static <T> T executeAndGetResult(DatabaseConnection connection, String query, ThrowableConvertor<ResultSet, T, SQLException> result) throws SQLException {
    return SmartStatements.poweredBy(connection).simple().noisy().execute(
      query,
      StandardExecutionMode.QUERY,
      StandardResultsProcessors.resultsTransformer(result)
    );
  }

  /**
   * Returns column 1 of the first row as a long; a result set without rows, or a null result,
   * raises AssertionError. SQL NULL reads as 0 through getLong.
   */
  public static long getCount(@NotNull DatabaseConnection connection, @NotNull String query) throws SQLException {
      Runnable exception = () -> {
        throw new AssertionError("Incorrect count query!");
      };
      Long result = executeAndGetResult(connection, query, rs -> {
        if (!rs.next()) exception.run();
        return rs.getLong(1);
        });
      if (result == null) exception.run();
      return result;

  }

  /**
   * Returns only the first row; with no rows the result is an empty map. columnSelection is read
   * in pairs (source column, target key), e.g. "OWNER", "owner" renames OWNER; missing or null
   * values are dropped, and an odd count fails the assert when assertions are enabled. Without
   * pairs the full row map is returned.
   */
  public static Map<String, Object> resultRowAsMap(DatabaseConnection connection, String query, String... columnSelection) throws SQLException {
    return SmartStatements
      .poweredBy(connection)
      .simple()
      .noisy()
      .execute(query, StandardResultsProcessors.resultsTransformer(rs -> {
        if (!rs.next()) return Collections.emptyMap();
        Map<String, Object> result = JdbcUtil.resultSetRowToMapSafe(rs);
        if (columnSelection.length > 0 && !result.isEmpty()) {
          assert columnSelection.length % 2 == 0;
          LinkedHashMap<String, Object> map = ContainerUtil.newLinkedHashMap();
          for (int i = 0; i < columnSelection.length; i += 2) {
            Object o = result.get(columnSelection[i]);
            if (o != null) map.put(columnSelection[i + 1], o);
          }
          result = map;
        }
        return result;
      }, Collections.emptyMap()));
  }

  /**
   * Injected fragments are first mapped to their top-level host file. The source is then found by
   * file kind: element file, console file, database source file via its stored id, else the
   * attached console or the DATA_SOURCE_KEY on the PSI file. In unit-test mode the key on the
   * virtual file is returned without the validity check. Invalid data sources become null.
   */
  @Nullable
  public static DbDataSource getForcedDataSource(@Nullable PsiFile psiFile) {
    VirtualFile virtualFile = psiFile == null ? null : psiFile.getViewProvider().getVirtualFile();
    if (virtualFile instanceof VirtualFileWindow) {
      virtualFile = PsiUtilCore.getVirtualFile(InjectedLanguageManager.getInstance(psiFile.getProject()).getTopLevelFile(psiFile));
    }
    VirtualFileSystem fileSystem = virtualFile == null ? null : virtualFile.getFileSystem();
    DbDataSource element;
    if (virtualFile == null) {
      element = null;
    }
    else if (virtualFile instanceof DatabaseElementVirtualFileImpl) {
      element = ((DatabaseElementVirtualFileImpl)virtualFile).findDataSource(psiFile.getProject());
    }
    else if (DbConsoleRootType.isConsoleFile(virtualFile)) {
      element = DbConsoleRootType.getDataSource(psiFile.getProject(), virtualFile);
    }
    else if (fileSystem instanceof DbSrcFileSystem) {
      String dataSourceId = DbSrcUtils.getDataSource(virtualFile);
      element = dataSourceId == null ? null : DbPsiFacade.getInstance(psiFile.getProject()).findDataSource(dataSourceId);
    }
    else {
      JdbcConsole console = JdbcConsoleProvider.getAttachedConsole(psiFile.getProject(), virtualFile);
      element = console == null
                ? (DbDataSource)DatabaseDataKeys.DATA_SOURCE_KEY.get(psiFile)
                : getDbDataSource(console.getProject(), console.getDataSource());
      if (element == null && ApplicationManager.getApplication().isUnitTestMode()) {
        return (DbDataSource)DatabaseDataKeys.DATA_SOURCE_KEY.get(virtualFile);
      }
    }
    return element == null || !element.isValid() ? null : element;
  }

  /**
   * A forced data source, unless ignored, is the only candidate; otherwise the file's appropriate
   * sources are used. Every candidate must pass CAN_CONNECT_TO, so a forced but unconnectable
   * source yields an empty result.
   */
  @NotNull
  public static JBIterable<DbDataSource> getDataSourcesForExec(@NotNull PsiFile file, boolean ignoreForced, boolean matchingOnly) {
    DbDataSource forced = ignoreForced ? null : DbImplUtil.getForcedDataSource(file);
    JBIterable<DbDataSource> result =
      forced != null ? JBIterable.of(forced) :
      DbSqlUtil.getAppropriateDataSources(file, false, matchingOnly);
    return result.filter(CAN_CONNECT_TO);
  }

  /**
   * Pairs columns and values by index, so values must hold at least as many items as columns;
   * String-typed columns may use LIKE, and conditions are joined with AND.
   */
  public static DdlBuilder composeWhereCondition(@NotNull DdlBuilder builder,
                                                 @NotNull List<DataConsumer.Column> columns,
                                                 @NotNull List<Object> values,
                                                 @NotNull Dbms dbms,
                                                 @Nullable String tableAlias) {
    for (int i = 0; i < columns.size(); i++) {
      if (i > 0) builder.space().keyword("AND").space();
      DataConsumer.Column column = columns.get(i);
      boolean useLike = "java.lang.String".equals(column.clazz);
      composeWhereItem(builder, column.name, values.get(i), useLike, tableAlias, dbms);
    }
    return builder;
  }

  /**
   * Allows LIKE for every pair, still limited by value type and helper support, and stops at the
   * shorter iterable.
   */
  public static DdlBuilder composeWhereCondition(DdlBuilder builder, Iterable<String> names, Iterable<?> values, String alias, Dbms dbms) {
    boolean first = true;
    Iterator<String> it1 = names.iterator();
    Iterator<?> it2 = values.iterator();
    while (it1.hasNext() && it2.hasNext()) {
      if (first) first = false; else builder.space().keyword("AND").space();
      composeWhereItem(builder, it1.next(), it2.next(), true, alias, dbms);
    }
    return builder;
  }

  /**
   * builds {@code columnName IS NULL}
   * or    {@code columnName = value}
   * or    {@code columnName LIKE value}, followed by {@code ESCAPE} {@link #ESCAPE_CHAR} when needed
   */
  public static DdlBuilder composeWhereItem(@NotNull DdlBuilder builder, @NotNull String columnName, Object value, boolean useLike, String alias,
                                            @NotNull Dbms dbms) {
    // A String value becomes a quoted literal escaped by the helper (LIKE-aware) with quotes
    // doubled, e.g. O'Neil with = gives 'O''Neil'; other values are written unquoted through
    // toString.
    if (alias != null) builder.alias(alias).symbol(".");
    builder.identifier(columnName).space();
    if (value == null) {
      builder.keywords("IS", "NULL");
    }
    else {
      JdbcHelper helper = getJdbcHelper(dbms);
      boolean isString = value instanceof String;
      useLike = useLike && isString && helper.supportsLike();
      if (useLike) {
        builder.keyword("LIKE");
      }
      else {
        builder.symbol("=");
      }

      String literal = isString
                       ? (String)helper.escapeSql((String)value, useLike)
                       : value.toString();
      builder.space().literal(isString ? "'" + literal.replace("'", "''") + "'" : literal);
      // ESCAPE is needed only when the escaped literal actually contains the escape character and
      // the helper supports ESCAPE.
      if (useLike && literal.indexOf(ESCAPE_CHAR) > -1 && helper.supportsEscape()) {
        builder.space().keyword("ESCAPE").space().plain("'" + ESCAPE_CHAR + "'");
      }
    }
    return builder;
  }

  /**
   * Nullability is YES or NO from whether the data holds null, so each item adds 0 or 1
   * placeholders. The returned list repeats each data once per placeholder it produced, so list
   * index i binds placeholder i+1.
   */
  @NotNull
  public static List<ColumnQueryData> composeWhereConditionWithParameters(@NotNull DdlBuilder builder,
                                                                          @NotNull Iterable<ColumnQueryData> datas,
                                                                          @Nullable String alias,
                                                                          @NotNull Dbms dbms) {
    List<ColumnQueryData> parameters = ContainerUtil.newArrayList();
    boolean first = true;
    for (ColumnQueryData data : datas) {
      if (first) first = false; else builder.space().keyword("AND").space();
      ThreeState nullability = data.getObject() == null ? ThreeState.YES : ThreeState.NO;
      int placeholdersAdded = composeWhereItemWithParameters(builder, data.getColumn(), nullability, alias, dbms);
      parameters.addAll(Collections.nCopies(placeholdersAdded, data));
    }
    return parameters;
  }

  /**
   * Returns how many ? placeholders were written: 0 for IS NULL, 1 for a plain comparison, 2 for
   * UNSURE. UNSURE wraps the condition and adds a second branch so the same value also matches
   * NULL, e.g. (t.id = ? OR (t.id IS NULL AND ? IS NULL)) with alias t returns 2.
   */
  public static int composeWhereItemWithParameters(@NotNull DdlBuilder builder,
                                                   @NotNull DataConsumer.Column column,
                                                   @NotNull ThreeState nullability,
                                                   @Nullable String alias,
                                                   @NotNull Dbms dbms) {
    if (nullability == ThreeState.UNSURE) builder.symbol("(");

    // Row id columns are written as plain text, without alias or identifier quoting.
    if (isRowId(column)) {
      builder.plain(column.name);
    }
    else {
      if (alias != null) builder.alias(alias).symbol(".");
      builder.identifier(column.name);
    }
    builder.space();
    if (nullability == ThreeState.YES) {
      builder.keywords("IS", "NULL");
      return 0;
    }
    else {
      JdbcHelper helper = getJdbcHelper(dbms);
      boolean useLike = helper.supportsLike() && "java.lang.String".equals(column.clazz);
      if (useLike) builder.keyword("LIKE");
      else if (dbms.isPostgres() && PgJdbcHelper.isCustomOperatorType(column.getTypeName())) {
        builder.symbol("~=");
      } else {
        builder.symbol("=");
      }
      builder.space().placeholder();
      // The bound value is unknown while building, so LIKE always gets the ESCAPE clause when the
      // helper supports it.
      if (useLike && helper.supportsEscape()) builder.space().keyword("ESCAPE").space().plain("'" + ESCAPE_CHAR + "'");
      if (nullability == ThreeState.UNSURE) {
        // like this: OR (id IS NULL AND ? IS NULL)
        builder.space().keyword("OR").space().symbol("(");
        if (alias != null) builder.alias(alias).symbol(".");
        builder.identifier(column.name).space().keywords("IS", "NULL", "AND").space().placeholder().space().keywords("IS", "NULL");
        builder.symbol(")");
        builder.symbol(")");
        return 2;
      }
      else {
        return 1;
      }
    }
  }

  /**
   * Null becomes an empty string and single quotes are doubled.
   */
  public static String escapeStr(String value) {
    return StringUtil.notNullize(value).replace("'", "''");
  }

  /**
   * The unchecked cast assumes the helper returns a value of the same type it was given.
   */
  @SuppressWarnings("unchecked")
  public static < T > T escapeSql(T value, boolean needsEscaping, @NotNull Dbms dbms) {
    return (T)getJdbcHelper(dbms).escapeSql(value, needsEscaping);
  }

  public static boolean isRowId(DataConsumer.Column column) {
    return ROW_ID == column.table;
  }

  /**
   * Copies number, name, type, type name and class, writes -1 into the next two fields and puts
   * the ROW_ID instance into the last three, including the table field that isRowId checks.
   */
  public static DataConsumer.Column makeRowId(DataConsumer.Column column) {
    return new DataConsumer.Column(column.columnNum, column.name, column.type, column.typeName, column.clazz, -1, -1, ROW_ID, ROW_ID, ROW_ID);
  }


  /**
   * Every value below 1 counts as unlimited, so 0 and -1 both do.
   */
  public static boolean isPageSizeUnlimited(int pageSize) {
    return pageSize < 1;
  }

  public static int getPageSize() {
    DatabaseSettings settings = DatabaseSettings.getSettings();
    return settings.isLimitPageSize()
           ? settings.getPageSize()
           : UNLIMITED_PAGE_SIZE;
  }

  /**
   * Only files implementing VirtualFileWithId are handled; an I/O failure is logged and reported
   * as false.
   */
  public static boolean writeVFSAttributeSafe(@NotNull VirtualFile file, @NotNull FileAttribute attribute, @Nullable String value) {
    if (!(file instanceof VirtualFileWithId)) return false;
    try {
      return writeVFSAttribute(file, attribute, value);
    }
    catch (IOException ex) {
      DataSourceUiUtil.LOG.warn(ex);
      return false;
    }
  }

  /**
   * Other files and I/O failures both give null, without logging.
   */
  @Nullable
  public static String readVFSAttributeSafe(@NotNull VirtualFile file, @NotNull FileAttribute attribute) {
    if (!(file instanceof VirtualFileWithId)) return null;
    try {
      return readVFSAttribute(file, attribute);
    }
    catch (IOException ex) {
      return null;
    }
  }

  /**
   * Returns false without writing when the stored value already equals value. Null is stored as
   * the id of an empty string, and readVFSAttribute turns an empty string back into null, so null
   * and "" are stored alike.
   */
  public static boolean writeVFSAttribute(@NotNull VirtualFile fileOrDir, @NotNull FileAttribute attribute, @Nullable String value) throws IOException {
    String oldValue = readVFSAttribute(fileOrDir, attribute);
    if (Comparing.equal(oldValue, value)) return false;
    try (DataOutputStream oStream = attribute.writeAttribute(fileOrDir)) {
      DataInputOutputUtil.writeINT(oStream, myDialectAndDataSourcesEnumerator.getId(StringUtil.notNullize(value)));
    }
    return true;
  }

  /**
   * A file without this attribute has no stream and gives null.
   */
  @Nullable
  public static String readVFSAttribute(VirtualFile fileOrDir, FileAttribute attribute) throws IOException {
    try (DataInputStream iStream = attribute.readAttribute(fileOrDir)) {
      if (iStream != null) {
        return StringUtil.nullize(myDialectAndDataSourcesEnumerator.getById(DataInputOutputUtil.readINT(iStream)));
      }
    }
    return null;
  }

  public static boolean isAuthRequired(@NotNull LocalDataSource info) {
    return info.isAuthRequired();
  }

  /**
   * With allowNull a null entry comes first and renders as "<default>"; SQL dialects show their
   * own icon, other languages the icon of their file type.
   */
  public static void initLanguageComboBox(JComboBox comboBox, boolean allowNull) {
    ArrayList<Language> langs = new ArrayList<>();
    if (allowNull) langs.add(null);
    langs.addAll(SqlDialects.getTopLevelSqlDialects());
    comboBox.setModel(new CollectionComboBoxModel(langs));
    comboBox.setEditable(false);
    comboBox.setRenderer(new ListCellRendererWrapper<Language>() {
      @Override
      public void customize(JList list, Language language, int index, boolean selected, boolean hasFocus) {
        if (language == null) {
          setText("<default>");
          setIcon(null);
        }
        else {
          if (language instanceof SqlLanguageDialect) {
            setIcon(((SqlLanguageDialect)language).getIcon());
          }
          else {
            FileType fileType = language.getAssociatedFileType();
            setIcon(fileType == null ? null : fileType.getIcon());
          }
          setText(language.getDisplayName());
        }
      }
    });
  }

  /**
   * Keeps drivers whose getDbms equals dbms and sorts predefined drivers before others before
   * taking the first; UNKNOWN gives null without searching.
   */
  @Nullable
  public static DatabaseDriver guessDatabaseDriver(@NotNull Dbms dbms) {
    return dbms == Dbms.UNKNOWN ? null : JBIterable
      .from(DatabaseDriverManager.getInstance().getDrivers())
      .filter(it -> getDbms(it) == dbms)
      .sort((o1, o2) -> o1.isPredefined() ? (o2.isPredefined() ? 0 : -1) : (o2.isPredefined() ? 1 : 0))
      .first();
  }

  /**
   * Predefined drivers are classified by id, others by driver class.
   */
  @NotNull
  public static Dbms getDbms(@NotNull DatabaseDriver o) {
    return Dbms.fromString(o.isPredefined() ? o.getId() : o.getDriverClass());
  }

  @Nullable
  public static DatabaseDriver guessDatabaseDriver(@NotNull RawConnectionConfig info) {
    return guessDatabaseDriver(DatabaseDriverManager.getInstance().getDrivers(), info);
  }

  /**
   * Narrows the drivers by driver class (all of them when the config has none) and returns a
   * single match directly. Several matches are filtered by URL: none matching gives the first
   * class match, one gives that driver, several go to disambiguate. Example: two drivers with the
   * same class, one matching the URL, gives that one.
   */
  @Nullable
  public static DatabaseDriver guessDatabaseDriver(@NotNull Collection<? extends DatabaseDriver> allDrivers, @NotNull RawConnectionConfig info) {
    List<DatabaseDriver> matchedDrivers = ContainerUtil.newSmartList();
    if (info.getDriverClass() == null) {
      matchedDrivers.addAll(allDrivers);
    }
    else {
      for (DatabaseDriver driver : allDrivers) {
        if (Comparing.equal(info.getDriverClass(), driver.getDriverClass())) matchedDrivers.add(driver);
      }
    }

    if (matchedDrivers.isEmpty()) {
      return null;
    }
    else if (matchedDrivers.size() == 1) {
      return matchedDrivers.get(0);
    }

    String url = StringUtil.notNullize(info.getUrl());
    List<DatabaseDriver> filteredDrivers = ContainerUtil.newArrayListWithCapacity(matchedDrivers.size());
    for (DatabaseDriver driver : matchedDrivers) {
      if (driver.matchesUrl(url)) filteredDrivers.add(driver);
    }

    if (filteredDrivers.isEmpty()) {
      return matchedDrivers.get(0);
    }
    if (filteredDrivers.size() == 1) {
      return filteredDrivers.get(0);
    }
    else {
      return disambiguate(url, JBIterable.from(filteredDrivers));
    }
  }

  /**
   * Drivers whose id or name hints at the URL's host are preferred; for other URLs, drivers with
   * neither hint are preferred. append(drivers) falls back to the first driver overall when
   * nothing is preferred, so null results only from an empty input.
   */
  @Nullable
  public static DatabaseDriver disambiguate(@NotNull String url, @NotNull JBIterable<DatabaseDriver> drivers) {
    if (StringUtil.containsIgnoreCase(url, "database.windows.net")) {
      return drivers.filter(it -> likelyAzureDriver(it)).append(drivers).first();
    }
    else if (StringUtil.containsIgnoreCase(url, "redshift.amazonaws.com")) {
      return drivers.filter(it -> likelyRedshiftDriver(it)).append(drivers).first();
    }
    else {
      return drivers.filter(it -> !likelyAzureDriver(it) && !likelyRedshiftDriver(it)).append(drivers).first();
    }
  }

  private static boolean likelyRedshiftDriver(DatabaseDriver driver) {
    return StringUtil.containsIgnoreCase(driver.getId(), "redshift") || StringUtil.containsIgnoreCase(driver.getName(), "redshift");
  }

  private static boolean likelyAzureDriver(DatabaseDriver driver) {
    return StringUtil.containsIgnoreCase(driver.getId(), "azure") || StringUtil.containsIgnoreCase(driver.getName(), "azure");
  }

  /**
   * Unwraps nested DbElement delegates and keeps the result only when it is a BasicElement.
   */
  @Nullable
  public static BasicElement getMaybeBasicElement(@Nullable DasObject o) {
    Object delegate = unwrap(o);
    return delegate instanceof BasicElement ? (BasicElement)delegate : null;
  }

  @Nullable
  public static LocalDataSource getMaybeLocalDataSource(@Nullable DasDataSource info) {
    DasDataSource dataSource = unwrapDS(info);
    return dataSource instanceof LocalDataSource ? (LocalDataSource)dataSource : null;
  }

  /**
   * Unlike getMaybeLocalDataSource, any result that is not local, including null, raises
   * AssertionError.
   */
  @NotNull
  public static LocalDataSource getLocalDataSource(@Nullable DasDataSource info) {
    DasDataSource dataSource = unwrapDS(info);
    if (dataSource instanceof LocalDataSource) {
      return (LocalDataSource)dataSource;
    }
    else {
      throw new AssertionError(info);
    }
  }

  /**
   * Completes the promise via invokeLaterIfNeeded, with a blank reason reported as "not done"; a
   * null promise is ignored.
   */
  public static void setActionCallbackDone(@Nullable AsyncPromise<Void> callback, boolean done, @Nullable String reason) {
    if (callback == null) return;
    DbUIUtil.invokeLaterIfNeeded(() -> {
      if (done) {
        callback.setResult(null);
      }
      else {
        callback.setError(StringUtil.isEmptyOrSpaces(reason) ? "not done" : reason);
      }
    });
  }

  public static void setActionCallbackDone(@Nullable AsyncPromise<Void> callback, boolean done) {
    setActionCallbackDone(callback, done, null);
  }



  /**
   * An unknown column allows only NULL. Otherwise GENERATED and COMPUTED follow the column flags,
   * NULL is allowed for nullable columns and DEFAULT for columns with a default value.
   */
  @NotNull
  public static EnumSet<ReservedCellValue> getSpecialValues(@Nullable DasColumn databaseColumn) {
    if (databaseColumn == null) return EnumSet.of(ReservedCellValue.NULL);

    EnumSet<ReservedCellValue> result = EnumSet.noneOf(ReservedCellValue.class);
    if (DasUtil.isAutoGenerated(databaseColumn)) result.add(ReservedCellValue.GENERATED);
    if (DasUtil.isComputed(databaseColumn)) result.add(ReservedCellValue.COMPUTED);

    if (!databaseColumn.isNotNull()) result.add(ReservedCellValue.NULL);
    if (databaseColumn.getDefault() != null) result.add(ReservedCellValue.DEFAULT);
    return result;
  }

  public static boolean isZonedTimestampColumn(@NotNull ColumnDescriptor column, @NotNull Dbms dbms) {
    return getJdbcHelper(dbms).isZonedTimestampColumn(column.getTypeName(), column.getType());
  }

  public static boolean isZonedTimeColumn(@NotNull ColumnDescriptor column, @NotNull Dbms dbms) {
    return getJdbcHelper(dbms).isZonedTimeColumn(column.getTypeName());
  }

  /**
   * Unwraps one DbDataSource level; any non-null result other than LocalDataSource or
   * SqlDataSource raises AssertionError.
   */
  @Nullable
  public static DasDataSource unwrapDS(@Nullable DasDataSource database) {
    DasDataSource o = database instanceof DbDataSource ? ((DbDataSource)database).getDelegate() : database;
    if (o != null && !(o instanceof LocalDataSource) && !(o instanceof SqlDataSource)) {
      throw new AssertionError(database);
    }
    return o;
  }

  /**
   * Follows getDelegate through nested DbElements to the first non-DbElement. If some delegate in
   * the chain is null, the original object is returned instead, e.g. a DbElement whose delegate is
   * null comes back itself.
   */
  @Contract("null -> null")
  public static Object unwrap(@Nullable DasObject object) {
    Object tmp = object;
    while (tmp != null) {
      if (!(tmp instanceof DbElement)) return tmp;
      tmp = ((DbElement)tmp).getDelegate();
    }
    return object;
  }

  /**
   * With AUTOMATIC control, or no data source, the path is used as given; otherwise only its
   * database part is switched.
   */
  @Nullable
  public static SearchPath getAutoSwitchPath(@Nullable LocalDataSource dataSource, @Nullable SearchPath path) {
    if (path == null) return null;
    DatabaseDriver.SchemaControl control = dataSource == null ? DatabaseDriver.SchemaControl.AUTOMATIC : dataSource.getSchemaControl();
    if (control == DatabaseDriver.SchemaControl.AUTOMATIC) return path;
    return getDatabaseToSwitch(dataSource, path);
  }

  /**
   * Builds a path from the nearest DATABASE among the parents of the current path element.
   */
  @Nullable
  public static SearchPath getDatabaseToSwitch(@Nullable LocalDataSource dataSource, @Nullable SearchPath path) {
    if (path == null) return null;
    return SearchPath.of(path.getCurrent().findParent(ObjectKind.DATABASE, false));
  }


  /**
   * When the model keeps its text in a DbSrcModelStorage, the runnable runs inside a write session
   * that try-with-resources closes even if it throws; otherwise it runs directly.
   */
  public static void performSrcOperation(@Nullable DasModel model, @Nullable TransactionId transactionId, boolean asyncRefresh, @NotNull Runnable runnable) {
    BasicModModel basicModel = ObjectUtils.tryCast(model, BasicModModel.class);
    DbSrcModelStorage storage = basicModel == null ? null : ObjectUtils.tryCast(basicModel.getTextStorage(), DbSrcModelStorage.class);
    if (storage == null) {
      runnable.run();
    }
    else {
      try (GuardedRef session = storage.startWriteSession(basicModel, transactionId, asyncRefresh)) {
        runnable.run();
      }
    }
  }

  /**
   * Excludes columns that cannot be compared in a WHERE clause: BLOB, CLOB and NCLOB types, xml
   * under isMicrosoft, SQLXML under isPostgres or isOracle, and under isPostgres any type
   * PgBaseJdbcHelper cannot compare.
   */
  private static boolean isSuitable(@NotNull ColumnDescriptor descriptor, @NotNull Dbms dbms) {
    int type = descriptor.getType();
    String typeName = descriptor.getTypeName();
    return  type != Types.BLOB && type != Types.CLOB && type != Types.NCLOB &&
           !(StringUtil.equalsIgnoreCase(typeName, "xml") && dbms.isMicrosoft()) &&
           !((type == Types.SQLXML) && (dbms.isPostgres() || dbms.isOracle())) &&
           (!dbms.isPostgres() || PgBaseJdbcHelper.canCompare(typeName));
  }

  /**
   * Object, collection, alias and table types count as type kinds; null gives false.
   */
  public static boolean isTypeKind(@Nullable ObjectKind kind) {
    return kind == ObjectKind.OBJECT_TYPE || kind == ObjectKind.COLLECTION_TYPE || kind == ObjectKind.ALIAS_TYPE || kind == ObjectKind.TABLE_TYPE;
  }

  /**
   * Null data sources give null; otherwise the version the data source reports.
   */
  @Nullable
  public static Version getDatabaseVersion(@Nullable DasDataSource dataSource) {
    return dataSource == null? null : dataSource.getVersion();
  }
}
