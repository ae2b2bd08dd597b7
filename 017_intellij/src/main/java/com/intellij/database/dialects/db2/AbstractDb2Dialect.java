/*
 * Shared DB2 dialect behaviour built on the abstract base dialect, with subclasses supplying the
 * type helper and casing through the constructor. Most overrides are fixed capability answers
 * about alter-column, views, inserts and foreign-key rules, which the editors consult before
 * generating SQL. Table statistics come from one query against syscat.tables. Qualified names are
 * built from the object's schema and catalog, plus its package when the object is a routine that
 * has one.
 */
package com.intellij.database.dialects.db2;

import com.intellij.database.Dbms;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dialects.DatabaseDialect;
import com.intellij.database.dialects.DialectUtils;
import com.intellij.database.dialects.base.AbstractDatabaseDialect;
import com.intellij.database.dialects.base.TypeHelper;
import com.intellij.database.model.DasDataSource;
import com.intellij.database.model.DasForeignKey;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasRoutine;
import com.intellij.database.model.DasTable;
import com.intellij.database.psi.DbTable;
import com.intellij.database.util.Casing;
import com.intellij.database.util.DasUtil;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.DdlBuilder;
import com.intellij.database.view.editors.DatabaseEditorCapabilities;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@link DatabaseDialect} implementation that handles IBM DB2 dialects.
 */
public abstract class AbstractDb2Dialect extends AbstractDatabaseDialect implements DatabaseDialect {
  protected AbstractDb2Dialect(TypeHelper typeHelper, Casing casing) {
    super(typeHelper, casing);
  }

  @Override
  public boolean supportsTableInfo() {
    return true;
  }

  @Override
  public @NotNull Map<String, Object> tryToLoadTableInfo(@NotNull DbTable element, @NotNull DatabaseConnection connection)
    throws Exception {
    Dbms target = connection.getDbms();
    // The schema is escaped with escapeStr and the table name with escapeSql for the connection's
    // DBMS before both are formatted into the query. The LIKE clause declares '#' as its escape
    // character. The trailing pairs rename the result columns CARD to "rows", COLLATIONNAME to
    // "collation" and CREATE_TIME to "created".
    final Map<String, Object> row = DbImplUtil.resultRowAsMap(
      connection,
      String.format("SELECT tabname, card, collationname, create_time FROM syscat.tables WHERE owner = '%s' AND tabname LIKE '%s' ESCAPE '#'",
                    DbImplUtil.escapeStr(DasUtil.getSchema(element)), DbImplUtil.escapeSql(element.getName(), true, target)),
      "CARD", "rows", "COLLATIONNAME", "collation", "CREATE_TIME", "created");
    return row;
  }

  @Override
  public boolean supportsAlterColumnNull() {
    return true;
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
  public @NotNull DatabaseEditorCapabilities.ValuesCapability<DasForeignKey.RuleAction> getSupportedFkUpdate() {
    // Update rules include SET_DEFAULT but not RESTRICT, while the delete rules below include
    // RESTRICT but not SET_DEFAULT.
    return DatabaseEditorCapabilities.ValuesCapability.supported(true, new DasForeignKey.RuleAction[]{
      DasForeignKey.RuleAction.CASCADE, DasForeignKey.RuleAction.NO_ACTION, DasForeignKey.RuleAction.SET_NULL,
      DasForeignKey.RuleAction.SET_DEFAULT});
  }

  @Override
  public @NotNull DatabaseEditorCapabilities.ValuesCapability<DasForeignKey.RuleAction> getSupportedFkDelete() {
    return DatabaseEditorCapabilities.ValuesCapability.supported(true, new DasForeignKey.RuleAction[]{
      DasForeignKey.RuleAction.CASCADE, DasForeignKey.RuleAction.NO_ACTION, DasForeignKey.RuleAction.SET_NULL,
      DasForeignKey.RuleAction.RESTRICT});
  }

  @Override
  public @NotNull DatabaseEditorCapabilities.ValuesCapability<DasForeignKey.Deferrability> getSupportedFkDeferrable() {
    // No deferrability values are offered for foreign keys.
    return DatabaseEditorCapabilities.ValuesCapability.unsupported(DasForeignKey.Deferrability.class);
  }

  @Override
  public @NotNull DdlBuilder sqlCreateView(@NotNull DdlBuilder builder,
                                           @NotNull DasTable view,
                                           @NotNull String definition,
                                           @NotNull String checkOption) {
    return DialectUtils.getCreateViewSQL(builder, view, definition, checkOption, this);
  }

  @Override
  public @NotNull DdlBuilder sqlDropView(@NotNull DdlBuilder builder, @NotNull DasTable view, boolean cascade) {
    // The cascade flag does not affect the generated statement; null is passed in its place.
    return DialectUtils.getDropViewSQL(builder, view, null);
  }

  @Override
  public boolean supportsViewDefinition() {
    return true;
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

  public boolean supportsMultipleRowInserts() {
    return false;
  }

  @Override
  public @NotNull DdlBuilder qualifiedIdentifier(DdlBuilder builder,
                                                 @NotNull String identifier,
                                                 @Nullable DasObject identifierContext,
                                                 @NotNull DasObject context) {
    // For a routine that has a package name, the unit is the routine's parent object and the unit
    // name is that package name. For example, a routine in package P under schema S is qualified
    // with S, its catalog and P, whereas a table gets no unit part.
    final DasObject schema = DasUtil.getSchemaObject(context);
    final DasObject database = DasUtil.getCatalogObject(context);
    final String unitName = context instanceof DasRoutine ? ((DasRoutine)context).getPackageName() : null;
    final DasObject unit = unitName == null ? null : context.getDasParent();
    return builder.qualifiedRef(identifierContext, identifier,
                                schema, DasUtil.getName(schema),
                                database, DasUtil.getName(database),
                                unit, unitName);
  }

  public boolean supportsCorrelatedSubQuery() {
    return true;
  }

  @Override
  public @NotNull String getBinaryLiteralString(@NotNull byte[] binaryData) {
    // The bytes are converted to hex digits, placed inside x'...' and wrapped in a BLOB(...) cast.
    return "BLOB(x'" + DialectUtils.toHexString(binaryData) + "')";
  }

  @Override
  protected @NotNull DdlBuilder appendLimit(@NotNull DdlBuilder builder, @Nullable DasDataSource system, int limit) {
    // Row limits are delegated to fetchFirst, and the data source argument is not consulted.
    return fetchFirst(builder, limit);
  }
}
