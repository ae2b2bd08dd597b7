/*
 * Describes Sybase to the database tooling as a Transact-SQL dialect. It supplies identity
 * answers, a product-name check, capability flags and generators for the SQL that fetches object
 * source, table size, the database list and execution plans. Every definition query switches to
 * the object's catalog with use and reads the text through sp_helptext. Plan generation is split
 * in two: sqlExplainPlan turns plan output on before the statement, and sqlPostExplainPlan turns
 * it off afterwards. Callers must pair the two with the same analyze flag.
 */
package com.intellij.database.dialects.sybase;

import com.intellij.database.Dbms;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dialects.DatabaseDialect;
import com.intellij.database.dialects.base.TypeHelper;
import com.intellij.database.dialects.mssql.AbstractTsqlDialect;
import com.intellij.database.dialects.sybase.model.AseMetaModel;
import com.intellij.database.model.DasForeignKey;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasRoutine;
import com.intellij.database.model.MetaModel;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.psi.DbTable;
import com.intellij.database.util.Case;
import com.intellij.database.util.Casing;
import com.intellij.database.util.DasUtil;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.DdlBuilder;
import com.intellij.database.util.QNameUtil;
import com.intellij.database.view.editors.DatabaseEditorCapabilities;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.Pair;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SybaseDialect extends AbstractTsqlDialect implements DatabaseDialect {

  public static final SybaseDialect INSTANCE = new SybaseDialect();

  public SybaseDialect() {
    super(new TypeHelper.SybaseTypeHelper(), Casing.create(Case.EXACT, Case.EXACT));
  }

  @Override
  @NotNull
  public MetaModel getMetaModel() {
    return AseMetaModel.MODEL;
  }

  @Override
  @NotNull
  public Dbms getDbms() {
    return Dbms.SYBASE;
  }

  @Override
  @NotNull
  public Icon getIcon() {
    return AllIcons.Providers.Sybase;
  }

  @Override
  @NotNull
  public String getDisplayName() {
    return "Sybase";
  }

  @Override
  @Nullable
  public String getNameForKind(@NotNull ObjectKind kind) {
    // A package is labelled as a procedure group and any routine as a function; every other kind
    // falls back to the T-SQL defaults.
    return kind == ObjectKind.PACKAGE ? "PROCEDURE GROUP" :
           kind == ObjectKind.ROUTINE ? "FUNCTION" :
           super.getNameForKind(kind);
  }

  public boolean supportsProduct(@Nullable String databaseProductName, @NotNull String databaseProductVersion) {
    if (databaseProductName == null) return false;
    // Lowercasing with Locale.ENGLISH keeps the prefix test independent of the default locale. For
    // example, " Adaptive Server Enterprise" becomes "adaptive server enterprise" and matches. A
    // null name yields false, and the version is not consulted.
    String lname = databaseProductName.trim().toLowerCase(Locale.ENGLISH);
    if (lname.startsWith("sybase") || lname.startsWith("adaptive")) return true;
    return false;
  }

  @Override
  @NotNull
  public DatabaseEditorCapabilities.ValuesCapability<DasForeignKey.RuleAction> getSupportedFkUpdate() {
    // Foreign-key update, delete and deferrability options are all reported as unsupported.
    return DatabaseEditorCapabilities.ValuesCapability.unsupported(DasForeignKey.RuleAction.class);
  }

  @Override
  @NotNull
  public DatabaseEditorCapabilities.ValuesCapability<DasForeignKey.RuleAction> getSupportedFkDelete() {
    return DatabaseEditorCapabilities.ValuesCapability.unsupported(DasForeignKey.RuleAction.class);
  }

  @Override
  @NotNull
  public DatabaseEditorCapabilities.ValuesCapability<DasForeignKey.Deferrability> getSupportedFkDeferrable() {
    return DatabaseEditorCapabilities.ValuesCapability.unsupported(DasForeignKey.Deferrability.class);
  }

  @Override
  public boolean supportsAlterColumnDefault() {
    return true;
  }

  /* Utilities */

  @Override
  @NotNull
  public Map<String, Object> tryToLoadTableInfo(@NotNull DbTable element, @NotNull DatabaseConnection connection) throws Exception {
    // Runs sp_spaceused on the table's qualified name, escaped for the single-quoted argument, and
    // returns the result row as a map.
    return DbImplUtil.resultRowAsMap(connection, String.format("EXEC sp_spaceused '%s'", DbImplUtil.escapeStr(QNameUtil.getQualifiedName(element))), "rowtotal", "rows");
  }

  @Override
  public boolean supportsPackageDefinition() {
    return true;
  }

  @Override
  @NotNull
  public Pair<String, DbImplUtil.ConcatenationProps> sqlPackageBodyDefinition(@NotNull DasObject element) {
    // Body and definition produce the same query, so a procedure group's text is fetched whole
    // either way.
    return sqlPackageDefinition(element);
  }

  @Override
  @NotNull
  public Pair<String, DbImplUtil.ConcatenationProps> sqlPackageDefinition(@NotNull DasObject element) {
    // Doubling single quotes keeps the name intact inside the sp_helptext literal, so dbo.o'x
    // becomes 'dbo.o''x'. The use line selects the object's catalog before that.
    return Pair.create("use [" + DasUtil.getCatalog(element) + "]\nexec sp_helptext '" + QNameUtil.getQualifiedName(element, this).replace("'", "''") + "'",
                       DbImplUtil.ConcatenationProps.TIGHT);
  }

  @Override
  @NotNull
  public Pair<String, DbImplUtil.ConcatenationProps> sqlViewDefinition(@NotNull DasObject element) {
    return Pair.create("use [" + DasUtil.getCatalog(element) + "]\nexec sp_helptext '" + QNameUtil.getQualifiedName(element, this).replace("'", "''") + "'",
                       DbImplUtil.ConcatenationProps.TIGHT);
  }

  @Override
  @NotNull
  public Pair<String, DbImplUtil.ConcatenationProps> sqlProcedureDefinition(@NotNull DasRoutine element) {
    final DasObject parent = element.getDasParent();
    // A routine inside a procedure group is looked up by the group's qualified name. A routine
    // with no parent, or with a non-package parent, uses its own name.
    ObjectKind pkind = parent == null ? null : parent.getKind();
    return Pair.create("use [" + DasUtil.getCatalog(element) + "]\nexec sp_helptext '" +
                       QNameUtil.getQualifiedName(pkind == ObjectKind.PACKAGE ? parent : element, this).replace("'", "''") +
                       "'",
                       DbImplUtil.ConcatenationProps.TIGHT);
  }

  @Override
  @NotNull
  public DdlBuilder qualifiedIdentifier(DdlBuilder builder, @NotNull String identifier, @Nullable DasObject object, @NotNull DasObject qualifier) {
    // The qualifier is ignored, so only the object's bare identifier is written.
    return builder.identifier(object, identifier);
  }

  @Override
  public boolean supportsCommonTableExpression() {
    return false;
  }

  @Override
  @NotNull
  public DdlBuilder sqlExplainPlan(@NotNull DdlBuilder builder,
                                   @NotNull String statement,
                                   boolean analyze) throws UnsupportedOperationException, IllegalArgumentException {

    // the following statements prepare the execution plan generation

    builder.keywords("set", "statement_cache", "off").newLine();

    // Statement caching is switched off first; sqlPostExplainPlan restores it last, in mirror
    // order.
    builder.keywords("set", "showplan", "on").newLine();

    // Without analyze, noexec produces the plan without running the statement. With analyze=false
    // the output is: set statement_cache off, set showplan on, set noexec on, go, the statement,
    // go.
    if (!analyze) {
      builder.keywords("set", "noexec", "on").newLine();
    }

    // now the statement itself

    builder.keywords("go").newLine();
    // The statement is written verbatim between two go separators, so it forms its own batch.
    builder.plain(statement).newLine();
    builder.keywords("go").newLine();

    return builder;
  }

  @Override
  @NotNull
  public DdlBuilder sqlPostExplainPlan(@NotNull DdlBuilder builder, boolean analyze) throws UnsupportedOperationException, IllegalArgumentException {
    // the following statements close the execution plan generation

    if (!analyze) {
      // This must receive the same analyze value as sqlExplainPlan. Otherwise noexec is either
      // left on or switched off without ever having been set.
      builder.keywords("set", "noexec", "off").newLine();
    }

    builder.keywords("set", "showplan", "off").newLine();

    // The settings are undone in reverse order of the opening sequence, and a final go submits
    // them.
    builder.keywords("set", "statement_cache", "on").newLine();

    builder.keywords("go").newLine();

    return builder;
  }

  @Override
  public boolean supportsAlterAutoIncrement() {
    return false;
  }

  @Override
  @NotNull
  public List<String> tryToLoadDatabaseList(@NotNull DatabaseConnection connection) throws SQLException {
    return DbImplUtil.executeAndGetResult(connection, "EXEC sp_helpdb", DbImplUtil.RS_AS_STRING_LIST);
  }
}
