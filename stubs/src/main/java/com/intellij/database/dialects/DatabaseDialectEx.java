// Stand-in for the host: the database plug-in's dialect of one DBMS, with what DDL it supports (the dialects extend it).
package com.intellij.database.dialects;

import java.util.function.Consumer;
import java.util.function.BiConsumer;
import java.util.Map;
import com.intellij.openapi.util.Pair;
import com.intellij.database.psi.DbTable;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.model.DasDataSource;
import com.intellij.database.model.DasRoutine;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasTable;
import com.intellij.database.util.DdlBuilder;
public abstract class DatabaseDialectEx implements DatabaseDialect {
  public boolean supportsCheckOptionsForViews() {
    return false;
  }

  public @org.jetbrains.annotations.NotNull com.intellij.database.model.MetaModel getMetaModel() {
    return new com.intellij.database.model.MetaModel(getDbms());
  }

  public @org.jetbrains.annotations.Nullable com.intellij.database.model.ObjectKind getSearchPathObjectKind() {
    return com.intellij.database.model.ObjectKind.SCHEMA;
  }

  /** The statement that sets the search path (the names before a path's last are its databases), or null when it cannot. */
  public @org.jetbrains.annotations.Nullable String sqlSetSearchPath(@org.jetbrains.annotations.Nullable com.intellij.database.dataSource.LocalDataSource dataSource, @org.jetbrains.annotations.Nullable com.intellij.database.vfs.SearchPath searchPath) {
    java.util.List<com.intellij.database.util.ObjectPath> paths = new java.util.ArrayList<>();
    for (com.intellij.database.vfs.ObjectPath element : com.intellij.database.vfs.SearchPath.getElements(searchPath)) {
      com.intellij.database.util.ObjectPath path = null;
      for (int i = 0; i < element.path.size(); i++) {
        com.intellij.database.model.ObjectKind kind = i == element.path.size() - 1 ? element.kind : com.intellij.database.model.ObjectKind.DATABASE;
        path = path == null ? com.intellij.database.util.ObjectPath.create(element.path.get(i), kind) : path.append(element.path.get(i), kind);
      }
      if (path != null) paths.add(path);
    }
    com.intellij.database.util.SearchPath path = com.intellij.database.util.SearchPath.of(paths);
    return path == null ? null : sqlSetSearchPath(path);
  }

  public @org.jetbrains.annotations.Nullable String sqlSetSearchPath(@org.jetbrains.annotations.NotNull com.intellij.database.util.SearchPath searchPath) {
    return null;
  }

  public @org.jetbrains.annotations.NotNull DdlBuilder sqlSelectAll(@org.jetbrains.annotations.NotNull DdlBuilder builder,
                                                                     @org.jetbrains.annotations.NotNull DasTable table,
                                                                     @org.jetbrains.annotations.Nullable DasDataSource dataSourceHead,
                                                                     @org.jetbrains.annotations.Nullable BiConsumer<String, DdlBuilder> whereClauseConsumer,
                                                                     @org.jetbrains.annotations.Nullable com.intellij.util.Consumer<DdlBuilder> orderByClauseConsumer,
                                                                     boolean refColumns,
                                                                     int pageSize) {
    builder.keyword("SELECT").space().symbol("*").space().keyword("FROM").space().qualifiedRef(table);
    if (whereClauseConsumer != null) whereClauseConsumer.accept(null, builder);
    if (orderByClauseConsumer != null) orderByClauseConsumer.consume(builder);
    return builder;
  }

  public boolean supportsViewDefinition() {
    return false;
  }

  /** The query that reads a view's definition, with how to join its rows (the props type is the program's own). */
  public <P> @org.jetbrains.annotations.NotNull Pair<String, P> sqlViewDefinition(@org.jetbrains.annotations.NotNull DasObject element) {
    throw new UnsupportedOperationException();
  }

  public @org.jetbrains.annotations.NotNull DdlBuilder sqlCreateView(@org.jetbrains.annotations.NotNull DdlBuilder builder, @org.jetbrains.annotations.NotNull DasTable view,
                                                                      @org.jetbrains.annotations.NotNull String definition, @org.jetbrains.annotations.NotNull String checkOption) {
    throw new UnsupportedOperationException();
  }

  public @org.jetbrains.annotations.NotNull DdlBuilder sqlDropView(@org.jetbrains.annotations.NotNull DdlBuilder builder, @org.jetbrains.annotations.NotNull DasTable view, boolean cascade) {
    throw new UnsupportedOperationException();
  }

  public boolean supportsProcedureDefinition() {
    return false;
  }

  public @org.jetbrains.annotations.NotNull String tryToLoadProcedureDefinition(@org.jetbrains.annotations.NotNull DasRoutine proc,
                                                                                 @org.jetbrains.annotations.NotNull DatabaseConnection connection) throws Exception {
    return "";
  }

  public <P> @org.jetbrains.annotations.NotNull Pair<String, P> sqlProcedureDefinition(@org.jetbrains.annotations.NotNull DasRoutine element) {
    throw new UnsupportedOperationException();
  }

  public @org.jetbrains.annotations.NotNull DdlBuilder sqlDropProcedure(@org.jetbrains.annotations.NotNull DdlBuilder builder, @org.jetbrains.annotations.NotNull DasRoutine routine) {
    throw new UnsupportedOperationException();
  }

  public DdlBuilder qualifiedIdentifier(DdlBuilder builder, @org.jetbrains.annotations.NotNull String identifier,
                                         @org.jetbrains.annotations.Nullable DasObject object, @org.jetbrains.annotations.NotNull DasObject qualifier) {
    return builder.plain(identifier);
  }

  public boolean supportsPackageDefinition() {
    return false;
  }

  public <P> @org.jetbrains.annotations.NotNull Pair<String, P> sqlPackageDefinition(@org.jetbrains.annotations.NotNull DasObject element) {
    throw new UnsupportedOperationException();
  }

  public <P> @org.jetbrains.annotations.NotNull Pair<String, P> sqlPackageBodyDefinition(@org.jetbrains.annotations.NotNull DasObject element) {
    throw new UnsupportedOperationException();
  }

  public boolean supportsSequenceDefinition() {
    return false;
  }

  public <P> @org.jetbrains.annotations.NotNull Pair<String, P> sqlSequenceDefinition(@org.jetbrains.annotations.NotNull DasObject sequence) {
    throw new UnsupportedOperationException();
  }

  public @org.jetbrains.annotations.NotNull DdlBuilder sqlDropSequence(@org.jetbrains.annotations.NotNull DdlBuilder builder, @org.jetbrains.annotations.NotNull DasObject sequence, boolean cascade) {
    throw new UnsupportedOperationException();
  }

  public boolean supportsTableDefinition() {
    return false;
  }

  public @org.jetbrains.annotations.NotNull String tryToLoadTableDefinition(@org.jetbrains.annotations.NotNull DasTable table,
                                                                             @org.jetbrains.annotations.NotNull DatabaseConnection connection) throws Exception {
    return "";
  }

  public boolean supportsTableInfo() {
    return false;
  }

  public @org.jetbrains.annotations.NotNull Map<String, Object> tryToLoadTableInfo(@org.jetbrains.annotations.NotNull DbTable table,
                                                                                    @org.jetbrains.annotations.NotNull DatabaseConnection connection) throws Exception {
    return java.util.Collections.emptyMap();
  }

  public @org.jetbrains.annotations.NotNull String tryToLoadSynonymDefinition(DasTable tableElement, DatabaseConnection connection) throws Exception {
    return "";
  }

  public boolean supportsInsertDefaultValues() {
    return false;
  }

  public char openQuote() {
    return '"';
  }

  public char closeQuote() {
    return '"';
  }

  public @org.jetbrains.annotations.NotNull String getDisplayName() {
    return getDbms().getDisplayName();
  }

  public @org.jetbrains.annotations.Nullable javax.swing.Icon getIcon() {
    return null;
  }

  public @org.jetbrains.annotations.NotNull com.intellij.database.util.Casing getCasing(@org.jetbrains.annotations.NotNull com.intellij.database.model.ObjectKind kind,
                                                                                       @org.jetbrains.annotations.Nullable DasObject context) {
    return com.intellij.database.util.Casing.create(com.intellij.database.util.Case.EXACT, com.intellij.database.util.Case.EXACT);
  }

  public boolean isQuotedIdentifier(@org.jetbrains.annotations.Nullable String identifier) {
    return false;
  }

  public boolean isValidPlainIdentifier(@org.jetbrains.annotations.NotNull String identifier) {
    return true;
  }

  public String quoteIdentifier(String identifier, boolean force, boolean suppress) {
    return identifier;
  }

  public String quoteIdentifier(String identifier, boolean force, boolean suppress, @org.jetbrains.annotations.NotNull com.intellij.database.util.Casing casing) {
    return identifier;
  }

  public String unquoteIdentifier(String identifier) {
    return identifier;
  }

  public @org.jetbrains.annotations.NotNull String getTypeName(@org.jetbrains.annotations.NotNull com.intellij.database.model.DataType dataType) {
    return dataType.getSpecification();
  }

  public String getTypeName(int code, int length, int precision, int scale) {
    return null;
  }

  public int getJavaTypeForNativeType(@org.jetbrains.annotations.NotNull String nativeColumnTypeName) {
    return java.sql.Types.OTHER;
  }

  public @org.jetbrains.annotations.Nullable com.intellij.database.model.DataType convertUDTToDataType(@org.jetbrains.annotations.NotNull com.intellij.database.model.DasUserDefinedType type) {
    return null;
  }

  public String getBinaryLiteralString(byte @org.jetbrains.annotations.NotNull [] binaryData) {
    return null;
  }

  public @org.jetbrains.annotations.Nullable String getNameForKind(@org.jetbrains.annotations.NotNull com.intellij.database.model.ObjectKind kind) {
    return null;
  }

  public @org.jetbrains.annotations.NotNull com.intellij.database.schemaEditor.SchemaEditor getSchemaEditor() {
    return new com.intellij.database.schemaEditor.SchemaEditor(null, null);
  }

  public com.intellij.database.view.editors.DatabaseEditorCapabilities.ValuesCapability<com.intellij.database.model.DasForeignKey.Deferrability> getSupportedFkDeferrable() {
    return com.intellij.database.view.editors.DatabaseEditorCapabilities.ValuesCapability.unsupported(com.intellij.database.model.DasForeignKey.Deferrability.class);
  }

  public com.intellij.database.view.editors.DatabaseEditorCapabilities.ValuesCapability<com.intellij.database.model.DasForeignKey.RuleAction> getSupportedFkDelete() {
    return com.intellij.database.view.editors.DatabaseEditorCapabilities.ValuesCapability.unsupported(com.intellij.database.model.DasForeignKey.RuleAction.class);
  }

  public com.intellij.database.view.editors.DatabaseEditorCapabilities.ValuesCapability<com.intellij.database.model.DasForeignKey.RuleAction> getSupportedFkUpdate() {
    return com.intellij.database.view.editors.DatabaseEditorCapabilities.ValuesCapability.unsupported(com.intellij.database.model.DasForeignKey.RuleAction.class);
  }

  public boolean hasRowId(@org.jetbrains.annotations.Nullable DasDataSource dataSource) {
    return false;
  }

  protected DdlBuilder appendRowId(@org.jetbrains.annotations.NotNull DdlBuilder builder, @org.jetbrains.annotations.Nullable DasDataSource dataSource) {
    return builder;
  }

  public @org.jetbrains.annotations.NotNull DdlBuilder sqlDefinePrototype(@org.jetbrains.annotations.NotNull DdlBuilder builder, @org.jetbrains.annotations.NotNull DasRoutine routine,
                                                                          boolean longMode, boolean language) {
    return builder;
  }

  public DdlBuilder sqlExplainPlan(@org.jetbrains.annotations.NotNull DdlBuilder builder, @org.jetbrains.annotations.NotNull String statement, boolean analyze) {
    return null;
  }

  public DdlBuilder sqlPostExplainPlan(@org.jetbrains.annotations.NotNull DdlBuilder builder, boolean analyze) {
    return builder;
  }

  public @org.jetbrains.annotations.NotNull DdlBuilder sqlInsertInto(@org.jetbrains.annotations.NotNull DdlBuilder builder, @org.jetbrains.annotations.NotNull DasTable table,
                                                                     @org.jetbrains.annotations.NotNull java.util.List<String> columns,
                                                                     @org.jetbrains.annotations.NotNull java.util.List<com.intellij.util.Consumer<DdlBuilder>> values) {
    return builder;
  }

  public boolean supportsInsertInto() {
    return false;
  }

  public @org.jetbrains.annotations.NotNull DdlBuilder sqlSelectColumns(@org.jetbrains.annotations.NotNull DdlBuilder builder, @org.jetbrains.annotations.NotNull DasTable dasTable,
                                                                        @org.jetbrains.annotations.Nullable DasDataSource system,
                                                                        @org.jetbrains.annotations.Nullable BiConsumer<String, DdlBuilder> appendWhereClause,
                                                                        @org.jetbrains.annotations.Nullable com.intellij.util.Consumer<DdlBuilder> orderByAppender,
                                                                        @org.jetbrains.annotations.NotNull java.util.List<com.intellij.database.model.DasColumn> columns,
                                                                        boolean usePaged, int pageSize) {
    return builder;
  }

  public @org.jetbrains.annotations.Nullable String sqlResetSearchPath() {
    return null;
  }

  public <P> @org.jetbrains.annotations.NotNull Pair<String, P> sqlSynonymDefinition(@org.jetbrains.annotations.NotNull DasObject element) {
    throw new UnsupportedOperationException();
  }

  public <P> @org.jetbrains.annotations.NotNull Pair<String, P> sqlTableDefinition(@org.jetbrains.annotations.NotNull DasObject element) {
    throw new UnsupportedOperationException();
  }

  public @org.jetbrains.annotations.Nullable java.util.List<String> tryToLoadDatabaseList(@org.jetbrains.annotations.NotNull DatabaseConnection connection) throws Exception {
    return null;
  }

  public @org.jetbrains.annotations.Nullable com.intellij.database.util.SearchPath tryToLoadSearchPath(@org.jetbrains.annotations.NotNull DasDataSource system,
                                                                                                       @org.jetbrains.annotations.NotNull DatabaseConnection connection) throws Exception {
    return null;
  }

  public boolean supportsAlterAutoIncrement() { return false; }
  public boolean supportsAlterColumnDefault() { return false; }
  public boolean supportsAlterColumnNull() { return false; }
  public boolean supportsAlterColumnType() { return false; }
  public boolean supportsAutoIncrement() { return false; }
  public boolean supportsCommonTableExpression() { return false; }
  public boolean supportsDefaults() { return false; }
  public boolean supportsEmptyTables() { return false; }
  public boolean supportsIndexColumnOrdering() { return false; }
  public boolean supportsInsertDefaultIntoAutoVal() { return false; }
  public boolean supportsLoadDatabaseList() { return false; }
  public boolean supportsNotNullColumns() { return false; }
  public boolean supportsQualifiedAsteriskInCalls() { return false; }
  public boolean supportsSearchPath() { return false; }
  public boolean supportsSynonymDefinition() { return false; }
  public boolean supportsSystemViewDefinition() { return false; }
  public boolean supportsUniqueIndices() { return false; }
}
