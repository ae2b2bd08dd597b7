/*
 * Turns JDBC DatabaseMetaData result sets into small immutable row objects for introspection. Flat
 * lists are either streamed through ResultSetIt, which keeps the driver's result set open until
 * the caller closes it, or read whole by readAll, which closes it at once. Child rows (columns,
 * key columns, index columns, routine arguments, type attributes) are read whole and handed to
 * group, which buckets them under parent objects built once per name in a per-call map. getCasing
 * and streamed walks report failures to the error sink set by withErrorSink, while readAll lets
 * failures propagate to the caller.
 */
package com.intellij.database.dialects.generic.introspector.jdbcMetadataWrappers;

import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.util.Case;
import com.intellij.database.util.Casing;
import com.intellij.util.PairConsumer;
import com.intellij.util.containers.JBIterable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

/**
 * Reads JDBC {@link DatabaseMetaData} result sets into rows. Errors met while a result set is being
 * walked go to the error sink and end the walk; errors of the metadata calls themselves are thrown.
 */
public final class DatabaseMetaDataWrapper {
  /**
   * Held only to be handed back by getConnection; no method here queries through it.
   */
  private final DatabaseConnection myConnection;
  /**
   * Every metadata call goes through this object; each result set it returns is closed by readAll
   * or by closing the ResultSetIt that wraps it.
   */
  private final DatabaseMetaData myMeta;
  /**
   * Defaults to a no-op, so failures are dropped until withErrorSink replaces it. The field is not
   * final, and ResultSetIt reads it when a failure happens, so a sink set after an iterator was
   * made still gets that iterator's errors.
   */
  private PairConsumer<String, Throwable> myErrorSink = (message, error) -> { };

  private DatabaseMetaDataWrapper(@NotNull DatabaseConnection connection, @NotNull DatabaseMetaData meta) {
    myConnection = connection;
    myMeta = meta;
  }

  public static @NotNull DatabaseMetaDataWrapper create(@NotNull DatabaseConnection connection, @NotNull DatabaseMetaData meta) {
    return new DatabaseMetaDataWrapper(connection, meta);
  }

  /**
   * Replaces the sink on this same instance and returns it for chaining.
   */
  public @NotNull DatabaseMetaDataWrapper withErrorSink(@NotNull PairConsumer<String, Throwable> errorSink) {
    myErrorSink = errorSink;
    return this;
  }

  public @NotNull DatabaseConnection getConnection() {
    return myConnection;
  }

  /** How the database stores plain and quoted names; exact for both when the driver cannot tell. */
  public @NotNull Casing getCasing() {
    try {
      // Checks run in the order upper, lower, mixed support, so a driver that reports storing
      // upper case gives UPPER whatever it says about lower. When it neither stores one case nor
      // supports mixed case, the result is MIXED.
      Case plain = myMeta.storesUpperCaseIdentifiers() ? Case.UPPER :
                   myMeta.storesLowerCaseIdentifiers() ? Case.LOWER :
                   myMeta.supportsMixedCaseIdentifiers() ? Case.EXACT : Case.MIXED;
      // Quoted names follow the same order of checks, read from the quoted-identifier variants.
      Case quoted = myMeta.storesUpperCaseQuotedIdentifiers() ? Case.UPPER :
                    myMeta.storesLowerCaseQuotedIdentifiers() ? Case.LOWER :
                    myMeta.supportsMixedCaseQuotedIdentifiers() ? Case.EXACT : Case.MIXED;
      return Casing.create(plain, quoted);
    }
    catch (SQLException e) {
      // A failure of any of the six driver calls is reported here and not thrown, so callers
      // always get a Casing back.
      myErrorSink.consume("Failed to retrieve identifier casing", e);
      return Casing.create(Case.EXACT, Case.EXACT);
    }
  }

  public String @NotNull [] getAllTableTypes() throws SQLException {
    // readAll closes the result set before the array is built; a driver with no table types gives
    // a zero-length array.
    return readAll(myMeta.getTableTypes(), rs -> rs.getString("TABLE_TYPE")).toArray(new String[0]);
  }

  /** The catalog names. */
  public @NotNull ClosableIt<String> databases() throws SQLException {
    // Streamed, so the caller must close it to release the catalog result set. A null catalog name
    // is skipped, since ResultSetIt treats a null read as no row.
    return new ResultSetIt<>(myMeta.getCatalogs(), rs -> rs.getString("TABLE_CAT"));
  }

  /**
   * The schemas of the given databases, or of all databases when none are given. A database whose
   * driver lists no schema in it stands for one schema of its own name, without a database.
   */
  public @NotNull ClosableIt<Schema> schemas(@NotNull JBIterable<String> databases) throws SQLException {
    // With no databases given, one unfiltered getSchemas call lists the schemas of every catalog.
    if (databases.isEmpty()) {
      return ClosableIt.of(readAll(myMeta.getSchemas(), rs -> new Schema(rs.getString("TABLE_CATALOG"), rs.getString("TABLE_SCHEM"))));
    }
    List<Schema> result = new ArrayList<>();
    for (String db : databases) {
      // A null schema pattern does not narrow by schema, so each call lists every schema of that
      // catalog; readAll closes each result set before the next database is asked.
      List<Schema> schemas = readAll(myMeta.getSchemas(db, null), rs -> new Schema(rs.getString("TABLE_CATALOG"), rs.getString("TABLE_SCHEM")));
      // For example, a database "test" for which the driver lists nothing yields Schema(null,
      // "test").
      if (schemas.isEmpty()) schemas.add(new Schema(null, db));
      result.addAll(schemas);
    }
    return ClosableIt.of(result);
  }

  public @NotNull ClosableIt<Table> tables(@NotNull Schema schema, @Nullable String namePattern, String @Nullable [] types)
    throws SQLException {
    // A null types array asks for every table type. Tables from here carry type and remarks,
    // unlike those built by tableColumns.
    return new ResultSetIt<>(myMeta.getTables(schema.database, schema.name, pattern(namePattern), types),
                             rs -> new Table(schema, rs.getString("TABLE_NAME"), rs.getString("TABLE_TYPE"), rs.getString("REMARKS")));
  }

  /** The columns of the schema's tables, grouped by table; only tables named in the set when one is given. */
  public @NotNull ClosableIt.GroupingIt<Table, TableColumn> tableColumns(@NotNull Schema schema,
                                                                          @Nullable String tablePattern,
                                                                          @Nullable Set<String> tableNames) throws SQLException {
    // Per-call map so that all columns of one table share one Table instance; group buckets by
    // that instance, because Table does not override equals.
    Map<String, Table> tables = new HashMap<>();
    // The column pattern "%" asks for every column of each matching table.
    List<TableColumn> columns = readAll(myMeta.getColumns(schema.database, schema.name, pattern(tablePattern), "%"), rs -> {
      String tableName = rs.getString("TABLE_NAME");
      // Returning null makes readAll drop the row, so an empty set yields no columns at all.
      if (tableNames != null && !tableNames.contains(tableName)) return null;
      // The Table made here has null type and remarks and is not the instance tables() returns.
      Table table = tables.computeIfAbsent(tableName, n -> new Table(schema, n, null, null));
      // notNull is true only for columnNoNulls, so columnNullableUnknown counts as nullable;
      // autoIncrement is true only for "YES". getInt yields 0 for a SQL NULL size or scale.
      return new TableColumn(table, rs.getString("COLUMN_NAME"), rs.getInt("ORDINAL_POSITION"), rs.getInt("DATA_TYPE"),
                             rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"),
                             rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls, rs.getString("COLUMN_DEF"),
                             rs.getString("REMARKS"), "YES".equals(rs.getString("IS_AUTOINCREMENT")));
    });
    // Within each table, columns are sorted by ORDINAL_POSITION whatever order the driver sent
    // them in.
    return group(columns, c -> c.table, Comparator.comparingInt(c -> c.position));
  }

  /** The primary key of the table with its columns in key order. */
  public @NotNull ClosableIt.GroupingIt<TableKey, TableKeyColumn> tableKeys(@NotNull Table table) throws SQLException {
    Map<String, TableKey> keys = new HashMap<>();
    List<TableKeyColumn> columns = readAll(myMeta.getPrimaryKeys(table.schema.database, table.schema.name, table.name), rs -> {
      String name = rs.getString("PK_NAME");
      // String.valueOf turns a null PK_NAME into "null", so all unnamed rows join one TableKey
      // whose name stays null.
      TableKey key = keys.computeIfAbsent(String.valueOf(name), n -> new TableKey(table, name));
      return new TableKeyColumn(key, rs.getString("COLUMN_NAME"), rs.getInt("KEY_SEQ"));
    });
    // Sorting by KEY_SEQ puts the key's columns in key order; for example, rows arriving as seq 2
    // then seq 1 come out as 1, 2.
    return group(columns, c -> c.key, Comparator.comparingInt(c -> c.position));
  }

  /** The foreign keys of the table (the keys it imports) with their column pairs in key order. */
  public @NotNull ClosableIt.GroupingIt<TableFKey, TableFKeyColumn> tableFKeyColumns(@NotNull Table table) throws SQLException {
    Map<String, TableFKey> keys = new HashMap<>();
    List<TableFKeyColumn> columns = readAll(myMeta.getImportedKeys(table.schema.database, table.schema.name, table.name), rs -> {
      String name = rs.getString("FK_NAME");
      // A new Schema and Table are built for every row, but only the first row of each key keeps
      // them, through computeIfAbsent.
      Schema refSchema = new Schema(rs.getString("PKTABLE_CAT"), rs.getString("PKTABLE_SCHEM"));
      Table refTable = new Table(refSchema, rs.getString("PKTABLE_NAME"), null, null);
      String pkName = rs.getString("PK_NAME");
      // The rules and PK_NAME are read for every row because the factory lambda runs only for the
      // first row of a key; later rows' values are discarded.
      int updateRule = rs.getInt("UPDATE_RULE");
      int deleteRule = rs.getInt("DELETE_RULE");
      // unnamed keys are told apart by the table they refer to
      TableFKey key = keys.computeIfAbsent(name != null ? name : "\0" + refTable.name,
                                           n -> new TableFKey(table, name, refTable, pkName, updateRule, deleteRule));
      // Each row pairs one local column with the referenced column at the same KEY_SEQ.
      return new TableFKeyColumn(key, rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME"), rs.getInt("KEY_SEQ"));
    });
    return group(columns, c -> c.key, Comparator.comparingInt(c -> c.position));
  }

  /** The indices of the table with their columns in index order; table statistics rows are skipped. */
  public @NotNull ClosableIt.GroupingIt<TableIndex, TableIndexColumn> tableIndexColumns(@NotNull Table table) throws SQLException {
    Map<String, TableIndex> indices = new HashMap<>();
    // unique=false asks for all indices, not only unique ones, and approximate=true lets the
    // driver return values that may not be exact.
    List<TableIndexColumn> columns = readAll(myMeta.getIndexInfo(table.schema.database, table.schema.name, table.name, false, true), rs -> {
      String name = rs.getString("INDEX_NAME");
      // Rows without an index name are dropped along with statistic rows, so every TableIndex has
      // a non-null name.
      if (name == null || rs.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic) return null;
      // Uniqueness is read per row, but the index keeps the value of its first row.
      boolean unique = !rs.getBoolean("NON_UNIQUE");
      TableIndex index = indices.computeIfAbsent(name, n -> new TableIndex(table, n, unique));
      // Only "D" marks a column descending; "A" or a null value counts as ascending.
      return new TableIndexColumn(index, rs.getString("COLUMN_NAME"), rs.getInt("ORDINAL_POSITION"), "D".equals(rs.getString("ASC_OR_DESC")));
    });
    return group(columns, c -> c.index, Comparator.comparingInt(c -> c.position));
  }

  /**
   * The procedures and functions of the schema. A routine listed both as procedure and as function
   * (same specific name) is given once; a null kind asks for both.
   */
  public @NotNull ClosableIt<Routine> routines(@NotNull Schema schema, @Nullable String namePattern, @Nullable Routine.Kind kind)
    throws SQLException {
    // LinkedHashMap keeps driver order, procedures first, and drops repeats by Routine.key().
    Map<String, Routine> result = new LinkedHashMap<>();
    // A null kind runs both branches; PROCEDURE runs only this one and FUNCTION only the next.
    if (kind != Routine.Kind.FUNCTION) {
      for (Routine r : readAll(myMeta.getProcedures(schema.database, schema.name, pattern(namePattern)), rs -> new Routine(
        schema, rs.getString("PROCEDURE_NAME"), rs.getString("SPECIFIC_NAME"),
        rs.getShort("PROCEDURE_TYPE") == DatabaseMetaData.procedureReturnsResult ? Routine.Kind.FUNCTION : Routine.Kind.PROCEDURE,
        rs.getString("REMARKS")))) {
        // With kind PROCEDURE, procedure rows marked as returning a result are dropped. With a
        // null kind, a routine listed by both calls keeps the entry made here, because procedures
        // are read first.
        if (kind == null || r.kind == kind) result.putIfAbsent(r.key(), r);
      }
    }
    if (kind != Routine.Kind.PROCEDURE) {
      for (Routine r : readAll(myMeta.getFunctions(schema.database, schema.name, pattern(namePattern)), rs -> new Routine(
        schema, rs.getString("FUNCTION_NAME"), rs.getString("SPECIFIC_NAME"), Routine.Kind.FUNCTION, rs.getString("REMARKS")))) {
        // No kind filter is needed, since this branch runs only for FUNCTION or a null kind and
        // every row here is a FUNCTION.
        result.putIfAbsent(r.key(), r);
      }
    }
    // Both result sets are already closed, so closing the returned iterator does nothing.
    return ClosableIt.of(result.values());
  }

  /**
   * The arguments of the schema's routines, grouped by routine. The driver's argument rows do not tell
   * a procedure from a function, so guessType gives the kind by the routine's specific name.
   */
  public @NotNull ClosableIt.GroupingIt<Routine, RoutineArgument> routineArguments(@NotNull Schema schema,
                                                                                   @Nullable String namePattern,
                                                                                   @NotNull Function<? super String, Routine.Kind> guessType)
    throws SQLException {
    Map<String, Routine> routines = new HashMap<>();
    // The column pattern "%" asks for every parameter row, including the result rows JDBC lists
    // here; they become arguments with their own direction.
    List<RoutineArgument> arguments = readAll(myMeta.getProcedureColumns(schema.database, schema.name, pattern(namePattern), "%"), rs -> {
      String name = rs.getString("PROCEDURE_NAME");
      String specificName = rs.getString("SPECIFIC_NAME");
      // The same key rule as Routine.key(), and guessType is handed this key.
      String key = specificName != null ? specificName : name;
      // Routines made here have null remarks, and a null kind when guessType gives none.
      Routine routine = routines.computeIfAbsent(key, k -> new Routine(schema, name, specificName, guessType.apply(k), null));
      return new RoutineArgument(routine, rs.getString("COLUMN_NAME"), rs.getInt("ORDINAL_POSITION"), rs.getShort("COLUMN_TYPE"),
                                 rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME"));
    });
    // Sorted by ORDINAL_POSITION, where JDBC gives a return value 0, so it comes before the
    // parameters.
    return group(arguments, a -> a.routine, Comparator.comparingInt(a -> a.position));
  }

  /** The data types the database supports. */
  public @NotNull ClosableIt<Type> types() throws SQLException {
    return new ResultSetIt<>(myMeta.getTypeInfo(), rs -> new Type(rs.getString("TYPE_NAME"), rs.getInt("DATA_TYPE")));
  }

  public @NotNull ClosableIt<UserDefinedType> userDefinedTypes(@NotNull Schema schema, @Nullable String namePattern) throws SQLException {
    // A null types array asks for user-defined types of every kind.
    return new ResultSetIt<>(myMeta.getUDTs(schema.database, schema.name, pattern(namePattern), null), rs -> new UserDefinedType(
      schema, rs.getString("TYPE_NAME"), rs.getString("CLASS_NAME"), rs.getInt("DATA_TYPE"), rs.getString("REMARKS")));
  }

  /** The attributes of the schema's user-defined types, grouped by type; only types named in the set when one is given. */
  public @NotNull ClosableIt.GroupingIt<UserDefinedType, UserDefinedTypeAttribute> userDefinedTypeAttributes(
    @NotNull Schema schema, @Nullable String typePattern, @Nullable Set<String> typeNames) throws SQLException {
    // Same per-call sharing as in tableColumns: one UserDefinedType instance per type name.
    Map<String, UserDefinedType> types = new HashMap<>();
    List<UserDefinedTypeAttribute> attributes = readAll(myMeta.getAttributes(schema.database, schema.name, pattern(typePattern), "%"), rs -> {
      String typeName = rs.getString("TYPE_NAME");
      if (typeNames != null && !typeNames.contains(typeName)) return null;
      // Types built here have jdbcType 0 and no class name, unlike those from userDefinedTypes.
      UserDefinedType type = types.computeIfAbsent(typeName, n -> new UserDefinedType(schema, n, null, 0, null));
      return new UserDefinedTypeAttribute(type, rs.getString("ATTR_NAME"), rs.getInt("ORDINAL_POSITION"), rs.getInt("DATA_TYPE"),
                                          rs.getString("ATTR_TYPE_NAME"));
    });
    return group(attributes, a -> a.type, Comparator.comparingInt(a -> a.position));
  }

  /**
   * "%" matches any name in JDBC patterns. A given pattern is passed unchanged, so "_" and "%" in
   * it act as wildcards.
   */
  private static @NotNull String pattern(@Nullable String namePattern) {
    return namePattern == null ? "%" : namePattern;
  }

  /**
   * Maps the current row of a result set; it must not advance the cursor, since callers call next
   * themselves.
   */
  private interface RowReader<T> {
    /** The row read, or null to skip it. */
    @Nullable T read(@NotNull ResultSet rs) throws SQLException;
  }

  /**
   * try (rs) closes the result set both at the end and when the driver or reader throws; the
   * SQLException then reaches the caller and no partial list is returned.
   */
  private static <T> @NotNull List<T> readAll(@NotNull ResultSet rs, @NotNull RowReader<? extends T> reader) throws SQLException {
    try (rs) {
      List<T> result = new ArrayList<>();
      while (rs.next()) {
        T row = reader.read(rs);
        if (row != null) result.add(row);
      }
      return result;
    }
  }

  /** Groups the rows by their group, in the order groups first occur; each group's rows are sorted. */
  private static <G, T> @NotNull ClosableIt.GroupingIt<G, T> group(@NotNull List<T> rows,
                                                                  @NotNull Function<T, G> groupOf,
                                                                  @NotNull Comparator<? super T> order) {
    // LinkedHashMap keeps groups in first-seen order and compares keys with equals, which the
    // shown row classes do not override, so grouping is by instance.
    Map<G, List<T>> groups = new LinkedHashMap<>();
    for (T row : rows) groups.computeIfAbsent(groupOf.apply(row), g -> new ArrayList<>()).add(row);
    // List.sort is stable, so rows with equal positions keep the driver's order.
    groups.values().forEach(list -> list.sort(order));
    // The GroupingIt closes nothing, since readAll has already closed the result set.
    return new ClosableIt.GroupingIt<>(groups);
  }

  /** Walks a result set row by row; a failure while walking goes to the error sink and ends the walk. */
  private final class ResultSetIt<T> implements ClosableIt<T> {
    /**
     * Stays open until close is called; walking to the end does not close it.
     */
    private final ResultSet myRs;
    private final RowReader<? extends T> myReader;
    /**
     * The row read ahead by hasNext; null means none is buffered, which is why a reader cannot
     * yield null as a value.
     */
    private T myNext;
    /**
     * Set at the end of the rows or at the first failure and never reset.
     */
    private boolean myDone;

    ResultSetIt(@NotNull ResultSet rs, @NotNull RowReader<? extends T> reader) {
      myRs = rs;
      myReader = reader;
    }

    @Override
    public boolean hasNext() {
      // Loops past rows the reader skips until one is buffered or the walk is over.
      while (myNext == null && !myDone) {
        try {
          if (myRs.next()) myNext = myReader.read(myRs);
          else myDone = true;
        }
        catch (SQLException e) {
          // Set before the sink is called, so later calls return false without touching the result
          // set, even if the sink throws.
          myDone = true;
          myErrorSink.consume("Failed to read metadata", e);
        }
      }
      // A failure on the first row gives an empty walk; only the sink tells it apart from an empty
      // result.
      return myNext != null;
    }

    @Override
    public T next() {
      // hasNext does not advance while a row is buffered, so calling it before next changes
      // nothing.
      if (!hasNext()) throw new NoSuchElementException();
      T result = myNext;
      // Clearing the buffer makes the next hasNext read a new row.
      myNext = null;
      return result;
    }

    @Override
    public void close() throws SQLException {
      myRs.close();
    }
  }

  /** A schema: its catalog (null when the database has none) and its name (null for the whole catalog). */
  public static final class Schema {
    public final @Nullable String database;
    public final @Nullable String name;

    public Schema(@Nullable String database, @Nullable String name) {
      this.database = database;
      this.name = name;
    }
  }

  public static final class Table {
    public final @NotNull Schema schema;
    public final String name;
    /**
     * Set only by tables(); null for tables built from column rows.
     */
    public final @Nullable String type;
    public final @Nullable String remarks;

    public Table(@NotNull Schema schema, String name, @Nullable String type, @Nullable String remarks) {
      this.schema = schema;
      this.name = name;
      this.type = type;
      this.remarks = remarks;
    }
  }

  public static final class TableColumn {
    public final @NotNull Table table;
    public final String name;
    /**
     * ORDINAL_POSITION from the driver, used as the sort key within its table.
     */
    public final int position;
    /**
     * A java.sql.Types code.
     */
    public final int jdbcType;
    public final String typeName;
    /**
     * COLUMN_SIZE; 0 when the driver gives NULL.
     */
    public final int size;
    public final int scale;
    public final boolean notNull;
    public final @Nullable String defaultValue;
    public final @Nullable String remarks;
    public final boolean autoIncrement;

    public TableColumn(@NotNull Table table, String name, int position, int jdbcType, String typeName, int size, int scale,
                       boolean notNull, @Nullable String defaultValue, @Nullable String remarks, boolean autoIncrement) {
      this.table = table;
      this.name = name;
      this.position = position;
      this.jdbcType = jdbcType;
      this.typeName = typeName;
      this.size = size;
      this.scale = scale;
      this.notNull = notNull;
      this.defaultValue = defaultValue;
      this.remarks = remarks;
      this.autoIncrement = autoIncrement;
    }
  }

  /** A primary key; the name is null when the driver gives none. */
  public static final class TableKey {
    public final @NotNull Table table;
    public final @Nullable String name;

    public TableKey(@NotNull Table table, @Nullable String name) {
      this.table = table;
      this.name = name;
    }
  }

  public static final class TableKeyColumn {
    public final @NotNull TableKey key;
    public final String column;
    /**
     * KEY_SEQ, the sort key within its key.
     */
    public final int position;

    public TableKeyColumn(@NotNull TableKey key, String column, int position) {
      this.key = key;
      this.column = column;
      this.position = position;
    }
  }

  /** A foreign key: the table that holds it, the table it refers to, and the rules (DatabaseMetaData.importedKey*). */
  public static final class TableFKey {
    public final @NotNull Table table;
    public final @Nullable String name;
    /**
     * Built from the PKTABLE_* columns with null type and remarks, so it is never the instance
     * tables() returns.
     */
    public final @NotNull Table refTable;
    public final @Nullable String refKeyName;
    public final int updateRule;
    public final int deleteRule;

    public TableFKey(@NotNull Table table, @Nullable String name, @NotNull Table refTable, @Nullable String refKeyName,
                     int updateRule, int deleteRule) {
      this.table = table;
      this.name = name;
      this.refTable = refTable;
      this.refKeyName = refKeyName;
      this.updateRule = updateRule;
      this.deleteRule = deleteRule;
    }
  }

  public static final class TableFKeyColumn {
    public final @NotNull TableFKey key;
    public final String column;
    public final String refColumn;
    public final int position;

    public TableFKeyColumn(@NotNull TableFKey key, String column, String refColumn, int position) {
      this.key = key;
      this.column = column;
      this.refColumn = refColumn;
      this.position = position;
    }
  }

  public static final class TableIndex {
    public final @NotNull Table table;
    public final String name;
    /**
     * Taken from the first row read for this index.
     */
    public final boolean unique;

    public TableIndex(@NotNull Table table, String name, boolean unique) {
      this.table = table;
      this.name = name;
      this.unique = unique;
    }
  }

  public static final class TableIndexColumn {
    public final @NotNull TableIndex index;
    public final String column;
    public final int position;
    public final boolean descending;

    public TableIndexColumn(@NotNull TableIndex index, String column, int position, boolean descending) {
      this.index = index;
      this.column = column;
      this.position = position;
      this.descending = descending;
    }
  }

  public static final class Routine {
    public enum Kind { PROCEDURE, FUNCTION }

    public final @NotNull Schema schema;
    public final String name;
    public final @Nullable String specificName;
    /**
     * Null only when guessType gives no kind for a routine built from argument rows.
     */
    public final @Nullable Kind kind;
    public final @Nullable String remarks;

    public Routine(@NotNull Schema schema, String name, @Nullable String specificName, @Nullable Kind kind, @Nullable String remarks) {
      this.schema = schema;
      this.name = name;
      this.specificName = specificName;
      this.kind = kind;
      this.remarks = remarks;
    }

    /** The specific name, which tells overloads apart, or the name when the driver gives none. */
    public @NotNull String key() {
      return specificName != null ? specificName : name;
    }
  }

  /** A routine argument; the direction is the driver's column type (DatabaseMetaData.procedureColumn*). */
  public static final class RoutineArgument {
    public final @NotNull Routine routine;
    public final String name;
    public final int position;
    public final int direction;
    public final int jdbcType;
    public final String typeName;

    public RoutineArgument(@NotNull Routine routine, String name, int position, int direction, int jdbcType, String typeName) {
      this.routine = routine;
      this.name = name;
      this.position = position;
      this.direction = direction;
      this.jdbcType = jdbcType;
      this.typeName = typeName;
    }
  }

  public static final class Type {
    public final String name;
    public final int jdbcType;

    public Type(String name, int jdbcType) {
      this.name = name;
      this.jdbcType = jdbcType;
    }
  }

  public static final class UserDefinedType {
    public final @NotNull Schema schema;
    public final String name;
    /**
     * Null for types built from attribute rows, whose jdbcType is then 0.
     */
    public final @Nullable String className;
    public final int jdbcType;
    public final @Nullable String remarks;

    public UserDefinedType(@NotNull Schema schema, String name, @Nullable String className, int jdbcType, @Nullable String remarks) {
      this.schema = schema;
      this.name = name;
      this.className = className;
      this.jdbcType = jdbcType;
      this.remarks = remarks;
    }
  }

  public static final class UserDefinedTypeAttribute {
    public final @NotNull UserDefinedType type;
    public final String name;
    public final int position;
    public final int jdbcType;
    public final String typeName;

    public UserDefinedTypeAttribute(@NotNull UserDefinedType type, String name, int position, int jdbcType, String typeName) {
      this.type = type;
      this.name = name;
      this.position = position;
      this.jdbcType = jdbcType;
      this.typeName = typeName;
    }
  }
}
