/*
 * Db2 database dialect that builds the SQL and DDL text the tool runs against Db2: catalog lookups
 * for view and routine source, reading and setting the current schema, an identity clause, table
 * DDL through a system procedure, explain plans and a RID column. The view and routine queries
 * both call sysCat, which picks the catalog schema from the data source URL. sqlExplainPlan calls
 * ensureScriptLoaded first, which loads a bundled script once into myExplainPlanQuery and reuses
 * it afterwards.
 */
package com.intellij.database.dialects.db2;

import com.intellij.database.Dbms;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.dataSource.connection.Either;
import com.intellij.database.dataSource.connection.statements.CallableSmartStatement;
import com.intellij.database.dataSource.connection.statements.CallableStatementData;
import com.intellij.database.dataSource.connection.statements.SmartStatements;
import com.intellij.database.dataSource.connection.statements.StandardExecutionMode;
import com.intellij.database.dataSource.connection.statements.StandardResultsProcessors;
import com.intellij.database.dataSource.connection.statements.StatementParameters;
import com.intellij.database.dialects.DatabaseDialect;
import com.intellij.database.dialects.DialectUtils;
import com.intellij.database.dialects.base.TypeHelper;
import com.intellij.database.dialects.db2.model.Db2MetaModel;
import com.intellij.database.model.DasDataSource;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasRoutine;
import com.intellij.database.model.DasTable;
import com.intellij.database.model.MetaModel;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.psi.DbDataSource;
import com.intellij.database.psi.DbElement;
import com.intellij.database.psi.DbPsiFacade;
import com.intellij.database.util.Case;
import com.intellij.database.util.Casing;
import com.intellij.database.util.DasUtil;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.DdlBuilder;
import com.intellij.database.util.ObjectPath;
import com.intellij.database.util.QNameUtil;
import com.intellij.database.util.SearchPath;
import com.intellij.database.util.Version;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.CharsetToolkit;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Db2Dialect extends AbstractDb2Dialect implements DatabaseDialect {
  /**
   * Shared instance; the constructor stays public, so other instances can exist, each with its own
   * script cache.
   */
  public static final Db2Dialect INSTANCE = new Db2Dialect();
  /**
   * Lazily filled by ensureScriptLoaded; null means not yet tried, and an empty string means the
   * load failed.
   */
  private String myExplainPlanQuery;

  public Db2Dialect() {
    super(new TypeHelper.DB2TypeHelper(), Casing.create(Case.UPPER, Case.EXACT));
  }

  @Override
  public @NotNull MetaModel getMetaModel() {
    return Db2MetaModel.MODEL;
  }

  @Override
  public @NotNull Dbms getDbms() {
    return Dbms.DB2;
  }

  @Override
  public @NotNull Icon getIcon() {
    return AllIcons.Providers.DB2;
  }

  @Override
  public @NotNull String getDisplayName() {
    return "Db2";
  }

  public boolean supportsProduct(@Nullable String databaseProductName, @NotNull String databaseProductVersion) {
    // A null name never matches; the name is trimmed and matched by case-insensitive prefix, so "
    // DB2/LINUXX8664" matches. The version argument is ignored.
    return databaseProductName != null && StringUtil.startsWithIgnoreCase(databaseProductName.trim(), "Db2");
  }

  // Db2 for i (AS/400) keeps its catalog views in SYSIBM instead of SYSCAT
  private static @NotNull String sysCat(@NotNull DasObject element) {
    // PSI elements carry their data source directly, while model elements are looked up in open
    // projects; any other element gets null and falls back to SYSCAT.
    DbDataSource dataSource = element instanceof DbElement ? ((DbElement)element).getDataSource() :
                              element instanceof BasicElement ? findDataSource(element) : null;
    LocalDataSource localDataSource = dataSource == null ? null : DbImplUtil.getLocalDataSource(dataSource);
    String url = localDataSource == null ? null : localDataSource.getUrl();
    boolean as400 = url != null && url.contains(":as400:");
    return as400 ? "SYSIBM" : "SYSCAT";
  }

  private static DbDataSource findDataSource(@NotNull DasObject element) {
    // Default and closed projects are skipped, and the first project that resolves the element
    // wins; null is returned when none does.
    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      if (project.isDefault() || !project.isOpen()) continue;
      DbDataSource dataSource = DbPsiFacade.getInstance(project).findDataSource(element);
      if (dataSource != null) return dataSource;
    }
    return null;
  }

  @Override
  public SearchPath tryToLoadSearchPath(@NotNull DasDataSource system, @NotNull DatabaseConnection connection) throws SQLException {
    Dbms dbms = connection.getDbms();
    // Reads column 1 of the result with rows joined as lines; a null or empty result yields a null
    // search path.
    String s = DbImplUtil.concatStringResults(connection, dbms, "values (current_schema)", 1,
                                              DbImplUtil.ConcatenationProps.LINES);
    return StringUtil.isEmpty(s) ? null : SearchPath.of(ObjectPath.create(s, ObjectKind.SCHEMA));
  }

  @Override
  public String sqlSetSearchPath(@NotNull SearchPath path) {
    ObjectPath current = path.getCurrent();
    // Only a schema can be set, so any other kind of current object gives null; the name is
    // inserted into the statement exactly as stored.
    if (current.kind != ObjectKind.SCHEMA) return null;
    return String.format("set schema %s", current.getName());
  }

  @Override
  public @Nullable String getNameForKind(@NotNull ObjectKind kind) {
    // Packages are named MODULE in Db2 statements; every other kind uses the inherited name.
    return kind == ObjectKind.PACKAGE ? "MODULE" : super.getNameForKind(kind);
  }

  public @NotNull DdlBuilder generated(@NotNull DdlBuilder builder) {
    // Appends " GENERATED ALWAYS AS IDENTITY(START WITH 1 INCREMENT BY 1)", with a leading space
    // so it can follow a column type directly.
    return builder
      .space()
      .keywords("GENERATED", "ALWAYS", "AS", "IDENTITY")
      .plain("(")
      .keywords("START", "WITH").space().literal("1").space()
      .keywords("INCREMENT", "BY").space().literal("1")
      .plain(")");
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
  public @NotNull DdlBuilder sqlDropSequence(@NotNull DdlBuilder builder, @NotNull DasObject sequence, boolean cascade) {
    // The cascade flag is not passed on; false is always given.
    return DialectUtils.getDropSequenceSQL(builder, sequence, false);
  }

  @Override
  public Pair<String, DbImplUtil.ConcatenationProps> sqlViewDefinition(@NotNull DasObject element) {
    // Quotes are doubled before embedding, so the view O'Brien becomes 'O''BRIEN'. The name is
    // compared against UPPER(VIEWNAME), but the schema must match exactly.
    return Pair.create("SELECT TEXT FROM " + sysCat(element) + ".VIEWS WHERE VIEWSCHEMA = '" +
                       StringUtil.replace(DasUtil.getSchema(element), "'", "''") + "' AND UPPER(VIEWNAME) = '" +
                       StringUtil.replace(element.getName().toUpperCase(Locale.ENGLISH), "'", "''") + "'",
                       DbImplUtil.ConcatenationProps.NO_CONCAT);
  }

  @Override
  public boolean supportsProcedureDefinition() {
    return true;
  }

  @Override
  public @NotNull Pair<String, DbImplUtil.ConcatenationProps> sqlProcedureDefinition(@NotNull DasRoutine element) {
    StringBuilder createViewSql = new StringBuilder();

    DasRoutine.Kind type = element.getRoutineKind();
    createViewSql.append("SELECT TEXT FROM ").append(sysCat(element)).append(".ROUTINES")
      .append(" WHERE ROUTINESCHEMA='");
    createViewSql.append(StringUtil.replace(DasUtil.getSchema(element), "'", "''"));
    createViewSql.append("' AND UPPER(ROUTINENAME) = '");
    createViewSql.append(StringUtil.replace(element.getName().toUpperCase(Locale.ENGLISH), "'", "''"));
    createViewSql.append("' AND ROUTINETYPE = '");
    // Functions map to 'F'; every other routine kind, including procedures, maps to 'P'.
    createViewSql.append(type == DasRoutine.Kind.FUNCTION ? "F" : "P");
    createViewSql.append("'");

    return Pair.create(createViewSql.toString(), DbImplUtil.ConcatenationProps.NO_CONCAT);
  }

  @Override
  public boolean supportsAutoIncrement() {
    return true;
  }

  @Override
  public boolean supportsCommonTableExpression() {
    return true;
  }

  @Override
  public boolean supportsInsertDefaultIntoAutoVal() {
    return true;
  }

  @Override
  public boolean supportsTableDefinition() {
      return true;
  }

  @Override
  public @NotNull String tryToLoadTableDefinition(@NotNull DasTable table, @NotNull DatabaseConnection connection) throws Exception {
    // The table's qualified name is bound as parameter 1 and joined onto the option string inside
    // SQL; parameter 2 is registered as an INTEGER output that carries the token.
    CallableSmartStatement statement = SmartStatements.poweredBy(connection).call();
    // the procedure returns an operation token whose generated DDL is then read from SYSTOOLS.DB2LOOK_INFO
    CallableStatementData data = new StatementParameters()
            .text(QNameUtil.getQualifiedName(table))
            .parameter(2, Types.INTEGER)
            .asCallData("CALL SYSPROC.DB2LK_GENERATE_DDL('-e -td ; -t ' || ?, ?)");
    // The UPDATE mode runs the call, and the retriever reads output parameter 2 as the token.
    Either<Integer> token = statement.execute(data, StandardExecutionMode.UPDATE, StandardResultsProcessors.parameterRetriever(2));
    Dbms dbms = connection.getDbms();
    // A failed call returns a message string instead of throwing; otherwise the DDL rows for the
    // token are read and a trailing ";" is trimmed, so "CREATE TABLE T (...);" becomes "CREATE
    // TABLE T (...)".
    String s = token.isLeft() ? "Failed to load table definition" : StringUtil.trimEnd(DbImplUtil.concatStringResults(connection, dbms,
          "SELECT SQL_STMT FROM SYSTOOLS.DB2LOOK_INFO WHERE OP_TOKEN = " + token.tryGet(), 1,
          DbImplUtil.ConcatenationProps.NO_CONCAT), ";");
    return s;
  }

  @Override
  public boolean isValidPlainIdentifier(@NotNull String identifier) {
    // The identifier must be non-empty, because charAt(0) is read without a length check. After a
    // letter, only letters, digits, '_', '$' and '#' are allowed: "A_1$#" passes this loop, while
    // "1A" and "A-B" fail. The superclass then applies its own checks.
    if (!Character.isLetter(identifier.charAt(0))) return false;
    int len = identifier.length();
    for (int i = 1; i < len; i++) {
      char c = identifier.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#') {
        return false;
      }
    }
    return super.isValidPlainIdentifier(identifier);
  }

  private void ensureScriptLoaded() {
    // The script loads once; an empty result from a failed read is cached as well, so later calls
    // do not retry.
    if (myExplainPlanQuery == null) {
      try (InputStream stream = Db2Dialect.class.getResourceAsStream("plan/db2.explain_last.sql")) {
        myExplainPlanQuery = new String(FileUtil.adaptiveLoadText(new InputStreamReader(stream, CharsetToolkit.UTF8_CHARSET)));
      }
      catch (IOException e) {
        // The empty string marks the script as unavailable, which sqlExplainPlan turns into
        // UnsupportedOperationException.
        myExplainPlanQuery = "";
      }
    }
  }

  @Override
  public @NotNull DdlBuilder sqlExplainPlan(@NotNull DdlBuilder builder, @NotNull String statement, boolean analyze)
    throws UnsupportedOperationException, IllegalArgumentException {
    ensureScriptLoaded();
    if (myExplainPlanQuery.isEmpty()) throw new UnsupportedOperationException("explain_last script not found");

    // Emits "explain plan for <statement>", then a statement break, then the script that reads the
    // captured plan. The analyze flag has no effect.
    return builder.keywords("explain", "plan")
      .space()
      .keyword("for")
      .space()
      .plain(statement)
      .newStatement()
      .plain(myExplainPlanQuery);
  }

  @Override
  public boolean hasRowId(@Nullable DasDataSource system) {
    Version version = system == null ? null : system.getVersion();
    // An unknown system or version is assumed to support RID; otherwise Db2 9.4 or later is
    // required, so 9.1 gives false and 10.5 gives true.
    return version == null || version.isOrGreater(9, 4);
  }


  @Override
  protected @NotNull DdlBuilder appendRowId(@NotNull DdlBuilder builder, @Nullable DasDataSource system) {
    // The RID call names the table as t, so the query this fragment joins must expose the table
    // under that correlation name.
    String quotedTabName = "t";
    String ridCall = String.format("RID(%s) as \"RID(%s)\"", quotedTabName, quotedTabName);
    // Produces ", RID(t) as "RID(t)"" and passes the call to literal() as one piece.
    return builder.symbol(",").space().literal(ridCall);
  }
}
