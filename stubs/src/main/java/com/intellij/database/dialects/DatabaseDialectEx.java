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

  public @org.jetbrains.annotations.Nullable String sqlSetSearchPath(@org.jetbrains.annotations.NotNull com.intellij.database.util.SearchPath searchPath) {
    return null;
  }

  public @org.jetbrains.annotations.NotNull DdlBuilder sqlSelectAll(@org.jetbrains.annotations.NotNull DdlBuilder builder,
                                                                     @org.jetbrains.annotations.NotNull DasTable table,
                                                                     @org.jetbrains.annotations.Nullable DasDataSource dataSourceHead,
                                                                     @org.jetbrains.annotations.Nullable BiConsumer<String, DdlBuilder> whereClauseConsumer,
                                                                     @org.jetbrains.annotations.Nullable Consumer<DdlBuilder> orderByClauseConsumer,
                                                                     boolean refColumns,
                                                                     int pageSize) {
    builder.keyword("SELECT").space().symbol("*").space().keyword("FROM").space().qualifiedRef(table);
    if (whereClauseConsumer != null) whereClauseConsumer.accept(null, builder);
    if (orderByClauseConsumer != null) orderByClauseConsumer.accept(builder);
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
}
