/*
 * Base SQL dialect that supplies shared SQL generation and conservative defaults for concrete
 * dialects, built from a subclass-supplied TypeHelper and Casing. Identifier quoting uses the
 * casing, the reserved-keyword list and the quote characters, and escapes the closing quote by
 * doubling it; unquoting reverses this. SELECT generation writes the columns under alias "t", then
 * the FROM clause, the optional WHERE and ORDER BY callbacks, and a row limit whose position comes
 * from getPlaceForLimit through the LimitPlace enum. Type names are resolved through the
 * TypeHelper. Many capability flags default to false; the matching definition methods either throw
 * or return empty results.
 */
package com.intellij.database.dialects.base;

import com.intellij.database.DatabaseMessages;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.dialects.DialectUtils;
import com.intellij.database.model.DasArgument;
import com.intellij.database.model.DasColumn;
import com.intellij.database.model.DasDataSource;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasRoutine;
import com.intellij.database.model.DasTable;
import com.intellij.database.model.DataType;
import com.intellij.database.model.MetaModel;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.psi.DbTable;
import com.intellij.database.schemaEditor.DasSchemaExporters;
import com.intellij.database.schemaEditor.SchemaEditor;
import com.intellij.database.schemaEditor.SchemaExporters;
import com.intellij.database.util.Case;
import com.intellij.database.util.Casing;
import com.intellij.database.util.DasUtil;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.DbSqlUtil;
import com.intellij.database.util.DdlBuilder;
import com.intellij.database.util.JdbcUtil;
import com.intellij.database.util.SearchPath;
import com.intellij.database.view.editors.DatabaseEditorCapabilities;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractDatabaseDialect extends DatabaseDialectEx {
  private final TypeHelper myTypeHelper;
  private final Casing myCasing;
  /**
   * Created on the first getSchemaEditor call and then cached, so getSchemaExporters and
   * createDbEditorCaps(this) run after the subclass is fully constructed, not during the base
   * constructor.
   */
  private final AtomicNotNullLazyValue<SchemaEditor> mySchemaEditor = new AtomicNotNullLazyValue<SchemaEditor>() {
    @Override
    @NotNull
    protected SchemaEditor compute() {
      return new SchemaEditor(getSchemaExporters(), createDbEditorCaps());
    }
  };

  /**
   * The same casing is returned by getCasing for every object kind and context, and it is the
   * default for the three-argument quoteIdentifier.
   */
  protected AbstractDatabaseDialect(TypeHelper typeHelper, Casing casing) {
    myTypeHelper = typeHelper;
    myCasing = casing;
  }

  @Override
  @NotNull
  public Casing getCasing(@NotNull ObjectKind kind, @Nullable DasObject context) {
    return myCasing;
  }

  private boolean isReservedKeyword(String name) {
    // The keyword set comes from the SQL dialect for this DBMS, and the check is an exact string
    // match against that set.
    return DbSqlUtil.getSqlDialect(getDbms()).getReservedKeywords().contains(name);
  }

  @NotNull
  private DatabaseEditorCapabilities.DbEditorCaps createDbEditorCaps() {
    return DatabaseEditorCapabilities.createFor(this);
  }

  @NotNull
  protected SchemaExporters getSchemaExporters() {
    return DasSchemaExporters.createDefaultExporters();
  }

  @Override
  @NotNull
  public SchemaEditor getSchemaEditor() {
    return mySchemaEditor.getValue();
  }

  @Override
  @NotNull
  public abstract MetaModel getMetaModel();

  @Override
  public String quoteIdentifier(String identifier, boolean force, boolean suppress) {
    return quoteIdentifier(identifier, force, suppress, myCasing);
  }

  @Override
  public String unquoteIdentifier(String identifier) {
    // Unquoted input is returned unchanged.
    if (!isQuotedIdentifier(identifier)) return identifier;
    // Strips the first and last characters and undoes the doubling of the closing character, so
    // "a""b" becomes a"b; the last character is used as the quote, which covers both the dialect's
    // own quotes and standard double quotes.
    return unescapeCharSql(identifier.substring(1, identifier.length() - 1), identifier.charAt(identifier.length() - 1));
  }

  @Override
  public boolean isQuotedIdentifier(@Nullable String identifier) {
    // At least two characters are needed so that the opening and closing quotes sit at different
    // positions; a lone " is not treated as quoted.
    if (StringUtil.isEmpty(identifier) || identifier.length() < 2) return false;
    // Standard double quotes are also accepted when this dialect's open quote is something else,
    // so ANSI-quoted names are not quoted a second time.
    return StringUtil.startsWithChar(identifier, openQuote()) && StringUtil.endsWithChar(identifier, closeQuote()) ||
           openQuote() != '"' && StringUtil.startsWithChar(identifier, '"') && StringUtil.endsWithChar(identifier, '"');
  }

  @Override
  public String quoteIdentifier(String identifier, boolean force, boolean suppress, @NotNull Casing casing) {
    // Already-quoted input is returned as is, which keeps repeated calls from wrapping the name
    // again.
    if (isQuotedIdentifier(identifier)) return identifier;
    // An empty name yields an empty quoted pair only when forced; otherwise it stays empty.
    if (StringUtil.isEmpty(identifier)) return force ? openQuote() + identifier + closeQuote() : identifier;
    // Names that cannot be written plainly, and reserved words, must be quoted regardless of the
    // force and suppress flags.
    force |= !isValidPlainIdentifier(identifier);
    force |= isReservedKeyword(identifier);
    // When quoted names keep their exact case but plain names are folded to one case, any other
    // case would be lost without quotes. With plain UPPER, "FOO" stays plain, while "Foo" (MIXED)
    // and "foo" (LOWER) get quoted. The suppress flag skips only this case test.
    if (!force && !suppress && casing.quoted == Case.EXACT && casing.plain != Case.EXACT && casing.plain != Case.MIXED) {
      Case identifierCase = Case.forString(identifier);
      force = identifierCase == Case.MIXED || identifierCase != casing.plain;
    }
    // The closing quote inside the name is doubled, so a"b becomes "a""b".
    return force ? openQuote() + escapeCharSql(identifier, closeQuote()) + closeQuote() : identifier;
  }

  private static @NotNull String escapeCharSql(@NotNull String s, char c) {
    // Returns the input as is when the character is absent, which skips the replace.
    if (s.indexOf(c) == -1) {
      return s;
    }
    String cs = String.valueOf(c);
    return StringUtil.replace(s, cs, cs + cs);
  }

  private static @NotNull String unescapeCharSql(@NotNull String s, char c) {
    if (s.indexOf(c) == -1) {
      return s;
    }
    String cs = String.valueOf(c);
    return StringUtil.replace(s, cs + cs, cs);
  }

  @Override
  @NotNull
  public DdlBuilder sqlSelectAll(@NotNull DdlBuilder builder,
                                 @NotNull DasTable table,
                                 @Nullable DasDataSource dataSourceHead,
                                 @Nullable BiConsumer<String, DdlBuilder> whereClauseConsumer,
                                 @Nullable Consumer<DdlBuilder> orderByClauseConsumer,
                                 boolean refColumns,
                                 int pageSize) {
    // An empty column list makes appendColumns emit t.* instead of named columns.
    return sqlSelectColumns(builder, table, dataSourceHead, whereClauseConsumer, orderByClauseConsumer,
                            ContainerUtil.emptyList(), refColumns, pageSize);
  }

  @Override
  @NotNull
  public DdlBuilder sqlSelectColumns(@NotNull DdlBuilder builder,
                                     @NotNull DasTable table,
                                     @Nullable DasDataSource dataSourceHead,
                                     @Nullable BiConsumer<String, DdlBuilder> whereClauseConsumer,
                                     @Nullable Consumer<DdlBuilder> orderByClauseConsumer,
                                     @NotNull List<DasColumn> columns,
                                     boolean refColumns,
                                     int pageSize) {

    // The place is chosen once, and each LimitPlace.appendLimit call below writes only when it
    // matches that place.
    LimitPlace limitPlace = getPlaceForLimit(dataSourceHead);
    boolean needLimit = !DbImplUtil.isPageSizeUnlimited(pageSize);
    // For a BOTH dialect this runs before SELECT; with the rowNumLimit helper, the still-empty
    // builder gets the opening SELECT * FROM ( wrapper here.
    if (needLimit) {
      LimitPlace.BOTH.appendLimit(builder, this, limitPlace, dataSourceHead, pageSize);
    }

    builder.keyword("SELECT").space();

    if (needLimit) {
      // A BEGIN dialect writes its limit right after SELECT, for example the top helper producing
      // "TOP 10 " ahead of the column list.
      LimitPlace.BEGIN.appendLimit(builder, this, limitPlace, dataSourceHead, pageSize);
    }

    appendColumns(builder, columns);

    // The row id is added only when the dialect reports one and the caller asked for reference
    // columns; the base hasRowId returns false.
    if (hasRowId(dataSourceHead) && refColumns) {
      appendRowId(builder, dataSourceHead);
    }

    appendFromTable(builder, table);

    if (whereClauseConsumer != null) {
      // The callback receives the alias "t", the same alias used for the column list and the FROM
      // clause, so its conditions can qualify columns with it.
      whereClauseConsumer.accept("t", builder);
    }

    if (orderByClauseConsumer != null) {
      orderByClauseConsumer.consume(builder);
    }

    // Only one of these two calls writes. For BOTH, the second call closes the wrapper opened
    // before SELECT; for END, the limit follows ORDER BY.
    if (needLimit) {
      LimitPlace.BOTH.appendLimit(builder, this, limitPlace, dataSourceHead, pageSize);
      LimitPlace.END.appendLimit(builder, this, limitPlace, dataSourceHead, pageSize);
    }

    return builder;
  }

  protected void appendFromTable(DdlBuilder builder, DasTable table) {
    // The alias must stay "t" to match appendColumns and the alias handed to the WHERE callback.
    builder.space().keyword("FROM").space().qualifiedRef(table).space().alias("t");
  }

  protected void appendColumns(DdlBuilder builder, List<DasColumn> columns) {

    // The check is on the list itself, so an empty list never reaches
    // DialectUtils.appendColumnList.
    if (columns.isEmpty()) {
      //If the column list is empty, select "t".* by default
      builder.alias("t").symbol(".").symbol("*");
    }
    else {
      DialectUtils.appendColumnList("t", builder, columns);
    }
  }

  @Override
  public boolean supportsSystemViewDefinition() {
    return supportsViewDefinition();
  }

  @Override
  @NotNull
  public DdlBuilder sqlDropProcedure(@NotNull DdlBuilder builder, @NotNull DasRoutine routine) {
    return DialectUtils.sqlDropProcedure(builder, routine, false);
  }

  @Override
  @NotNull
  public DdlBuilder sqlInsertInto(@NotNull DdlBuilder builder,
                                  @NotNull DasTable table,
                                  @NotNull List<String> columns,
                                  @NotNull List<Consumer<DdlBuilder>> values) {
    builder.keyword("INSERT").space().keyword("INTO").space().qualifiedRef(table);

    // Without columns, no list is written and the values map to the table's column order.
    if(!columns.isEmpty()){
      builder.space().symbol("(");
      DialectUtils.appendStringList(builder, columns);
      builder.symbol(")");
    }

    // With no values, the statement becomes INSERT INTO tbl DEFAULT VALUES only when the dialect
    // supports it; the base returns false, so an empty list gives VALUES ().
    if(values.isEmpty() && supportsInsertDefaultValues()){
      builder.space().keyword("DEFAULT").space().keyword("VALUES");
    }
    else {
      builder.space().keyword("VALUES").space().symbol("(");
      DialectUtils.appendCommaSeparated(builder, values);
      builder.symbol(")");
    }

    return builder;
  }

  @Override
  public boolean supportsInsertDefaultValues() {
    return false;
  }

  @Override
  public boolean supportsInsertDefaultIntoAutoVal() {
    return false;
  }

  @Override
  @NotNull
  public String getTypeName(@NotNull DataType dataType) {
    if (dataType.jdbcType == 0) {// no JDBC type, use the specification as is
      return dataType.getSpecification();
    }
    int jdbcType = dataType.jdbcType;
    int length = dataType.getLength();
    int precision = dataType.getPrecision();
    int scale = dataType.getScale();

    // A JDBC type of OTHER carries no portable meaning, so the JDBC type is looked up again from
    // the native specification through the type helper.
    if (jdbcType == Types.OTHER) {
      jdbcType = getJavaTypeForNativeType(dataType.getSpecification());
    }
    String typeName = myTypeHelper.getTypeName(jdbcType, length, precision, scale);
    // When the helper has no name for this type and size, the generic JDBC type name is used
    // instead.
    return typeName != null ? typeName : JdbcUtil.getJdbcTypeName(dataType);
  }

  @NotNull
  public TypeHelper getTypeHelper() {
    return myTypeHelper;
  }

  @NotNull
  public String getTypeWithSubstitution(@NotNull String type, int length, int precision, int scale) {
    return myTypeHelper.getTypeWithSubstitution(type, length, precision, scale);
  }

  @Override
  public int getJavaTypeForNativeType(@NotNull String nativeColumnTypeName) {
    return myTypeHelper.findJdbcType(nativeColumnTypeName);
  }

  @Override
  public boolean supportsTableDefinition() {
    return false;
  }

  @Override
  @NotNull
  public Pair<String, DbImplUtil.ConcatenationProps> sqlTableDefinition(@NotNull DasObject tableElement) {
    // Goes with supportsTableDefinition returning false; dialects that return true are expected to
    // override both.
    throw new UnsupportedOperationException(DatabaseMessages.message("ddl.error.table.definition", getDisplayName()));
  }

  @Override
  @NotNull
  public String tryToLoadTableDefinition(@NotNull DasTable table, @NotNull DatabaseConnection connection) throws Exception {
    return "";
  }

  @Override
  public boolean supportsTableInfo() {
    return false;
  }

  @Override
  @NotNull
  public Map<String, Object> tryToLoadTableInfo(@NotNull DbTable table, @NotNull DatabaseConnection connection) throws Exception {
    return Collections.emptyMap();
  }

  @Override
  public boolean supportsSearchPath() {
    return false;
  }

  @Override
  public ObjectKind getSearchPathObjectKind() {
    return ObjectKind.SCHEMA;
  }

  @Override
  public SearchPath tryToLoadSearchPath(@NotNull DasDataSource root, @NotNull DatabaseConnection connection) throws SQLException {
    // Null stands for no search path, matching supportsSearchPath returning false; the base setter
    // and reset methods likewise return null.
    return null;
  }

  @Override
  public String sqlSetSearchPath(@NotNull SearchPath searchPath) {
    return null;
  }

  @Override
  @Nullable
  public String sqlResetSearchPath() {
    return null;
  }

  public boolean supportsInsertInto() {
    return true;
  }

  @Override
  public char closeQuote() {
    return '"';
  }

  @Override
  public char openQuote() {
    return '"';
  }

  @Override
  @Nullable
  public String getNameForKind(@NotNull ObjectKind kind) {
    // ROOT is shown as "DATA SOURCE" and other kinds by their enum constant name, so SCHEMA stays
    // "SCHEMA".
    return kind == ObjectKind.ROOT ? "DATA SOURCE" : kind.name();
  }

  @Override
  public String getBinaryLiteralString(@NotNull byte[] binaryData) {
    // The hex text from DialectUtils is wrapped in single quotes as a string literal.
    return "'" + DialectUtils.toHexString(binaryData) + "'";
  }

  @Override
  @NotNull
  public String tryToLoadProcedureDefinition(@NotNull DasRoutine proc, @NotNull DatabaseConnection connection) throws Exception {
    return "";
  }

  @Override
  @NotNull
  public Pair<String, DbImplUtil.ConcatenationProps> sqlPackageBodyDefinition(@NotNull DasObject element) {
    throw new UnsupportedOperationException("Package body definition is not supported");
  }

  @Override
  public boolean supportsPackageDefinition() {
    return false;
  }

  @Override
  @NotNull
  public Pair<String, DbImplUtil.ConcatenationProps> sqlPackageDefinition(@NotNull DasObject element) {
    throw new UnsupportedOperationException("Package definition is not supported");
  }

  @Override
  public boolean supportsSequenceDefinition() {
    return false;
  }

  @Override
  @NotNull
  public Pair<String, DbImplUtil.ConcatenationProps> sqlSequenceDefinition(@NotNull DasObject sequence) {
    throw new UnsupportedOperationException("Sequence definition is not supported");
  }

  @Override
  @NotNull
  public Pair<String, DbImplUtil.ConcatenationProps> sqlSynonymDefinition(@NotNull DasObject element) {
    throw new UnsupportedOperationException("Synonym definition is not supported");
  }

  @Override
  @NotNull
  public String tryToLoadSynonymDefinition(DasTable tableElement, DatabaseConnection connection) throws Exception {
    return "";
  }

  @Override
  @NotNull
  public DdlBuilder sqlPostExplainPlan(@NotNull DdlBuilder builder, boolean analyze) throws UnsupportedOperationException, IllegalArgumentException {
    return builder;
  }

  @Override
  public boolean supportsSynonymDefinition() {
    return false;
  }

  @Override
  public boolean supportsQualifiedAsteriskInCalls() {
    return false;
  }

  @NotNull
  @Override
  public DdlBuilder sqlDefinePrototype(@NotNull DdlBuilder builder, @NotNull DasRoutine routine, boolean longMode, boolean language) {
    // Produces "(p1, p2)" followed by " returns T" in long mode or ": T" otherwise; the return
    // type is written only when language is true and the routine has a return argument.
    Iterable<? extends DasArgument> parameters = DasUtil.getParameters(routine);
    DasArgument returnArgument = routine.getReturnArgument();
    builder.symbol("(");
    // The flag keeps a separator from appearing before the first parameter.
    boolean first = true;
    for (DasArgument parameter : parameters) {
      if (first) {
        first = false;
      }
      else {
        builder.symbol(",").space();
      }
      sqlParameter(builder, parameter, longMode);
    }
    builder.symbol(")");

    if (returnArgument != null && language) {
      if (longMode) {
        builder.space().keyword("returns").space();
      }
      else {
        builder.plain(": ");
      }

      builder.type(returnArgument);
    }

    return builder;
  }

  /**
   * Hook so that subclasses can change how a single parameter is rendered inside
   * sqlDefinePrototype.
   */
  protected void sqlParameter(@NotNull DdlBuilder builder, DasArgument parameter, boolean longMode) {
    DialectUtils.sqlParameter(builder, parameter, longMode, 0, false);
  }

  @Override
  public boolean supportsAutoIncrement() {
    return false;
  }

  @Override
  public boolean supportsAlterAutoIncrement() {
    // Defaults to the same answer as supportsAutoIncrement, so a dialect that enables
    // auto-increment also reports that it can alter it unless it overrides this.
    return supportsAutoIncrement();
  }

  @Override
  public boolean supportsLoadDatabaseList() {
    return false;
  }

  @Override
  public boolean supportsNotNullColumns() {
    return true;
  }

  @Override
  public boolean supportsDefaults() {
    return true;
  }

  @Override
  public boolean supportsUniqueIndices() {
    return true;
  }

  @Override
  public boolean supportsIndexColumnOrdering() {
    return true;
  }

  @Override
  @NotNull
  public List<String> tryToLoadDatabaseList(@NotNull DatabaseConnection dbc) throws Exception {
    return Collections.emptyList();
  }

  @Override
  public boolean hasRowId(@Nullable DasDataSource source) {
    return false;
  }

  /**
   * The dialect returns one place for the whole statement, and sqlSelectColumns consults it once
   * per query.
   */
  protected @NotNull LimitPlace getPlaceForLimit(@Nullable DasDataSource dataSourceHead) {
      //by default set a limit at the end
      return LimitPlace.END;
    }

    /**
     * Used by LimitPlace.appendLimit at whichever point matches the dialect's place; the default
     * writes LIMIT n on a new line, which suits the END position.
     */
    protected @NotNull DdlBuilder appendLimit(@NotNull DdlBuilder builder, @Nullable DasDataSource dataSourceHead, int pageSize) {

      //by default use a limit keyword
      return builder.newLine().keyword("LIMIT").space().literal(String.valueOf(pageSize));
    }

    protected @NotNull DdlBuilder appendRowId(@NotNull DdlBuilder builder, @Nullable DasDataSource dataSourceHead) {
      //by default not supported now
      return builder;
    }

    /**
     * The trailing space lets the column list follow directly, for example top(b, "TOP", 10) gives
     * "TOP 10 ".
     */
    protected static @NotNull DdlBuilder top(@NotNull DdlBuilder builder, @NotNull String topWord, int pageSize) {
      return builder.keyword(topWord).space().literal(String.valueOf(pageSize)).space();
    }

    protected static @NotNull DdlBuilder fetchFirst(@NotNull DdlBuilder builder, int pageSize) {
      // Starts on a new line and yields FETCH FIRST n ROWS ONLY, which fits the END position after
      // ORDER BY.
      return builder.newLine().keywords("FETCH", "FIRST").space().literal(String.valueOf(pageSize)).space().keywords("ROWS", "ONLY");
    }

    protected static @NotNull DdlBuilder rowNumLimit(@NotNull DdlBuilder builder, int pageSize) {
      // Chooses its output by builder emptiness: the first call, on an empty builder, opens a
      // subquery and indents it; the second call, on a non-empty builder, resets the indent and
      // closes with ) WHERE ROWNUM <= n. It depends on the builder being empty at the first call.
      return builder.isEmpty()
        ? builder.keyword("SELECT").space().symbol("*").space().keyword("FROM").space().symbol("(").indent("    ").newLine()
        : builder.indent(null).newLine().symbol(")").space().keyword("WHERE").space().keyword("ROWNUM").space().symbol("<=").space().literal(String.valueOf(pageSize));
    }



  /**
   * The point in the SELECT where a dialect puts its row limit; sqlSelectColumns calls appendLimit
   * on each constant at its matching point.
   */
  public enum LimitPlace {
    BEGIN, END, BOTH;

    public DdlBuilder appendLimit(@NotNull DdlBuilder builder,
                                  @NotNull AbstractDatabaseDialect dialect,
                                  @NotNull LimitPlace place,
                                  @Nullable DasDataSource dataSourceHead,
                                  int pageSize) {
      // Writes only when the dialect's chosen place equals the constant being called. If
      // getPlaceForLimit returns END, the BOTH and BEGIN calls return the builder unchanged, and
      // only the END call after ORDER BY writes the limit.
      if (place == this) {
        return dialect.appendLimit(builder, dataSourceHead, pageSize);
      }
      else {
        return builder;
      }
    }
  }
}
