/*
 * Picks a per-DBMS import strategy and builds the SQL that an import runs. The static `of` scans
 * the managers registered under the extension point and returns the first one whose `isSuitable`
 * accepts the database. That manager classifies cell text through its type mergers, which are
 * sorted by priority, and falls back to a string merger when none fits. It renders multi-row
 * INSERT statements through a DdlBuilder configured from the editor context. Flags fixed at
 * construction report whether batches, savepoints, transactions and fast mode apply; the fast-mode
 * and lock queries are empty or null unless a subclass overrides them.
 */
package com.intellij.database.dbimport;

import com.intellij.database.Dbms;
import com.intellij.database.console.JdbcEngine;
import com.intellij.database.datagrid.AutoValueDescriptor;
import com.intellij.database.dialects.DialectUtils;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasTable;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.DdlBuilder;
import com.intellij.database.util.Version;
import com.intellij.database.view.DatabaseDialogsHelper;
import com.intellij.database.view.editors.DatabaseEditorContext;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ImportManager {
  public static final ExtensionPointName<ImportManager> EP_NAME = ExtensionPointName.create("com.intellij.database.dataImporter");
  private final boolean myUseBatches;
  private final boolean myUseSavepoints;
  private final boolean myUseTransactions;
  private final TypeMerger[] myMergers;
  private final Dbms myDbms;
  private final TypeMerger.StringMerger myStringMerger;
  private final int myLinesPerStatement;
  private final boolean mySupportFastMode;

  /**
   * Defaults: fast mode off, and batches, savepoints and transactions on.
   */
  protected ImportManager(@NotNull Dbms aDbms, @NotNull String textType, int linesPerStatement, @NotNull TypeMerger... mergers) {
    this(aDbms, textType, linesPerStatement, false, true, true, true, mergers);
  }

  protected ImportManager(@NotNull Dbms dbms,
                          @NotNull String textType,
                          int linesPerStatement,
                          boolean isSupportFastMode,
                          boolean useBatches,
                          boolean useSavepoints,
                          boolean useTransactions,
                          @NotNull TypeMerger... mergers) {
    myDbms = dbms;
    myUseBatches = useBatches;
    myUseSavepoints = useSavepoints;
    myUseTransactions = useTransactions;
    // The varargs array is stored as is and then sorted in place, so an array passed explicitly by
    // a subclass gets reordered.
    myMergers = mergers;
    myStringMerger = new TypeMerger.StringMerger(textType);
    myLinesPerStatement = linesPerStatement;
    mySupportFastMode = isSupportFastMode;

    // mergers are tried in ascending priority order by getType
    Arrays.sort(myMergers, Comparator.comparingInt(TypeMerger::getPriority));
  }

  public boolean shouldUseBatches() {
    return myUseBatches;
  }

  public boolean shouldUseSavepoints() {
    return myUseSavepoints;
  }

  public boolean shouldUseTransactions() {
    return myUseTransactions;
  }

  @NotNull
  public TypeMerger getType(String data) {
    for (TypeMerger merger : myMergers) {
      if (merger.isSuitable(data)) return merger;
    }
    return myStringMerger;
  }

  @NotNull
  public TypeMerger.StringMerger getStringMerger() {
    return myStringMerger;
  }

  @NotNull
  public String getInsertStatement(@NotNull ImportInfo info, int rowsCount) {
    // One consumer list drives both the column names and the per-row placeholders, which keeps
    // each VALUES group aligned with the column list. For example, rowsCount 3 with two consumers
    // gives a two-column list and three parenthesized groups.
    List<AutoValueDescriptor> consumers = info.getConsumersForInsert();
    return multiInsertStatement(createBuilder(info.getContext()), info.getTable(), JdbcEngine.getColumnNamesForInsert(consumers, getDbms()), getDbms(),
                                getPlaceholders(getDbms(), consumers, rowsCount)).getStatement();
  }

  public int getLinesPerStatement() {
    return myLinesPerStatement;
  }

  @NotNull
  public List<String> getFastModeOnQueries(@NotNull ImportInfo info) {
    return ContainerUtil.emptyList();
  }

  @NotNull
  public List<String> getFastModeOffQueries(@NotNull ImportInfo info) {
    return ContainerUtil.emptyList();
  }

  @Nullable
  public String getLockQuery(@NotNull ImportInfo info) {
    return null;
  }

  public boolean isSupportFastMode() {
    return mySupportFastMode;
  }

  /**
   * By default only the Dbms must match and the version is ignored; subclasses can narrow this per
   * version.
   */
  protected boolean isSuitable(@NotNull Dbms dbms, @Nullable Version version) {
    return myDbms == dbms;
  }

  @NotNull
  protected DdlBuilder createBuilder(@NotNull DatabaseEditorContext context) {
    return createConfiguredBuilder(context);
  }

  @NotNull
  protected List<String> getQueries(@NotNull ImportInfo table, boolean off) {
    // Builds "ALTER TABLE <qualified table> ENABLE|DISABLE TRIGGER ALL". Passing off=true inverts
    // enable, so it yields DISABLE.
    return ContainerUtil.list(triggers(alter(createBuilder(table.getContext()), "TABLE", table.getTable()).space(), !off).getStatement());
  }

  @NotNull
  protected DdlBuilder triggers(@NotNull DdlBuilder builder, boolean enable) {
    return builder.keyword(enable ? "ENABLE" : "DISABLE").space().keyword("TRIGGER").space().keyword("ALL");
  }

  @Deprecated
  @NotNull
  public Dbms getDbms() {
    return myDbms;
  }

  @NotNull
  protected DdlBuilder alter(@NotNull DdlBuilder builder, @NotNull String type, @NotNull DasObject objectToAlter) {
    return builder.keyword("ALTER").space().keyword(type).space().qualifiedRef(objectToAlter);
  }

  @NotNull
  public static ImportManager of(@NotNull Dbms dbms, @Nullable Version dbVersion) {
    // Extensions are checked in registration order, so an earlier suitable manager wins. If no
    // registered manager matches, an AssertionError is thrown rather than null being returned.
    for (ImportManager manager : EP_NAME.getExtensions()) {
      if (manager.isSuitable(dbms, dbVersion)) {
        return manager;
      }
    }
    throw new AssertionError();
  }

  @NotNull
  public static DdlBuilder createConfiguredBuilder(@NotNull DatabaseEditorContext context) {
    return DatabaseDialogsHelper.createDdlBuilder(context, false);
  }


  @NotNull
  protected static List<List<Consumer<DdlBuilder>>> getPlaceholders(@NotNull Dbms dbms,
                                                                      @NotNull Collection<? extends AutoValueDescriptor> consumers,
                                                                      int rowsCount) {
    // nCopies repeats the same placeholder list instance for every row; rowsCount 0 gives an empty
    // outer list.
    return Collections.nCopies(rowsCount, JdbcEngine.getPlaceholdersForInsert(consumers, dbms));
  }

  @NotNull
  public static DdlBuilder multiInsertStatement(@NotNull DdlBuilder builder,
                                                DasTable table,
                                                @NotNull List<String> columnNamesForInsert,
                                                @NotNull Dbms dbms,
                                                @NotNull List<List<Consumer<DdlBuilder>>> consumers) {
    builder.keyword("INSERT").space().keyword("INTO").space().qualifiedRef(table);

    // With no columns, a dialect that supports DEFAULT VALUES gets "INSERT INTO t DEFAULT VALUES"
    // and the row placeholders are ignored; any other dialect gets an IllegalArgumentException.
    boolean isNoColumns = columnNamesForInsert.isEmpty();
    if (!isNoColumns) {
      builder.space().symbol("(");
      DialectUtils.appendStringList(builder, columnNamesForInsert);
      builder.symbol(")");
    }
    else if (DbImplUtil.getDatabaseDialect(dbms).supportsInsertDefaultValues()) {
      // The early return skips the VALUES list entirely.
      return builder.space().keyword("DEFAULT").space().keyword("VALUES");
    }
    else {
      throw new IllegalArgumentException("Can't insert values without columns");
    }

    builder.space().keyword("VALUES").space();

    int linesCount = consumers.size();
    // Each row becomes one parenthesized, comma-separated group of its placeholders.
    for (int index = 0; index < linesCount; index++) {
      builder.symbol("(");
      DialectUtils.appendCommaSeparated(builder, consumers.get(index));
      builder.symbol(")");
      // Commas go only between groups, so two rows produce "(…),(…)" with no trailing comma.
      if (index < linesCount - 1) {
        builder.literal(",");
      }
    }
    return builder;
  }


}
