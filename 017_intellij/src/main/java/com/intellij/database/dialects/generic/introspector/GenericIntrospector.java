/*
 * Builds and refreshes a database model from a JDBC connection's DatabaseMetaData, through
 * DatabaseMetaDataWrapper queries whose rows GenericIntrospectorHelper turns into model elements.
 * Before any introspect call, an introspector needs a model factory, an init call and an error
 * sink, then attachToDB, which captures the connection's ConnectionInfo. Every public introspect
 * call runs inside getModel().modify, builds a fresh metadata wrapper, and sets the helper's
 * casing before anything is created. Schemas are grouped by their database, the JDBC catalog is
 * switched for each group, and the schemas are filled in ordered passes: object lists first, then
 * columns, keys, routine arguments and type attributes, then foreign keys and indices, then
 * sources if a loader exists. Around each fetch the affected families are marked sync-pending,
 * then swept and sorted.
 */
package com.intellij.database.dialects.generic.introspector;

import com.intellij.database.Dbms;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dialects.base.introspector.BaseIntrospectionFunctions;
import com.intellij.database.dialects.base.introspector.DBFacadeProvider;
import com.intellij.database.dialects.generic.introspector.jdbcMetadataWrappers.ClosableIt;
import com.intellij.database.dialects.generic.introspector.jdbcMetadataWrappers.DatabaseMetaDataWrapper;
import com.intellij.database.dialects.generic.introspector.jdbcMetadataWrappers.DatabaseMetaDataWrapper.Routine;
import com.intellij.database.dialects.generic.introspector.jdbcMetadataWrappers.DatabaseMetaDataWrapper.RoutineArgument;
import com.intellij.database.dialects.generic.introspector.jdbcMetadataWrappers.DatabaseMetaDataWrapper.Schema;
import com.intellij.database.dialects.generic.introspector.jdbcMetadataWrappers.DatabaseMetaDataWrapper.Table;
import com.intellij.database.dialects.generic.introspector.jdbcMetadataWrappers.DatabaseMetaDataWrapper.TableColumn;
import com.intellij.database.dialects.generic.introspector.jdbcMetadataWrappers.DatabaseMetaDataWrapper.TableFKey;
import com.intellij.database.dialects.generic.introspector.jdbcMetadataWrappers.DatabaseMetaDataWrapper.TableFKeyColumn;
import com.intellij.database.dialects.generic.introspector.jdbcMetadataWrappers.DatabaseMetaDataWrapper.TableIndex;
import com.intellij.database.dialects.generic.introspector.jdbcMetadataWrappers.DatabaseMetaDataWrapper.TableIndexColumn;
import com.intellij.database.dialects.generic.introspector.jdbcMetadataWrappers.DatabaseMetaDataWrapper.TableKey;
import com.intellij.database.dialects.generic.introspector.jdbcMetadataWrappers.DatabaseMetaDataWrapper.TableKeyColumn;
import com.intellij.database.dialects.generic.introspector.jdbcMetadataWrappers.DatabaseMetaDataWrapper.Type;
import com.intellij.database.dialects.generic.introspector.jdbcMetadataWrappers.DatabaseMetaDataWrapper.UserDefinedType;
import com.intellij.database.dialects.generic.introspector.jdbcMetadataWrappers.DatabaseMetaDataWrapper.UserDefinedTypeAttribute;
import com.intellij.database.introspection.DBIntrospectionException;
import com.intellij.database.introspection.DBIntrospectionOptions;
import com.intellij.database.introspection.DBIntrospector;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.ModelFactory;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.PerObjectVersion;
import com.intellij.database.model.basic.BasicDatabase;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicModDatabase;
import com.intellij.database.model.basic.BasicModElement;
import com.intellij.database.model.basic.BasicModMateDatabase;
import com.intellij.database.model.basic.BasicModModel;
import com.intellij.database.model.basic.BasicModNamedElement;
import com.intellij.database.model.basic.BasicModNamespace;
import com.intellij.database.model.basic.BasicModRoot;
import com.intellij.database.model.basic.BasicModRoutine;
import com.intellij.database.model.basic.BasicModSchema;
import com.intellij.database.model.basic.BasicModSourceAware;
import com.intellij.database.model.basic.BasicModTableOrView;
import com.intellij.database.model.basic.BasicNamespace;
import com.intellij.database.model.basic.BasicSchema;
import com.intellij.database.model.families.ModFamily;
import com.intellij.database.model.families.ModNamingFamily;
import com.intellij.database.model.properties.JdbcTableType;
import com.intellij.database.util.JdbcUtil;
import com.intellij.database.util.Version;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.progress.DumbProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.Conditions;
import com.intellij.util.ArrayUtil;
import com.intellij.util.PairConsumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.FactoryMap;
import com.intellij.util.containers.JBIterable;
import com.intellij.util.containers.JBTreeTraverser;
import com.intellij.util.containers.MultiMap;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.dekaf.core.ConnectionInfo;
import org.jetbrains.dekaf.core.DBFacade;

import static com.intellij.database.dialects.generic.introspector.GenericIntrospectorLegacyModelUtils.familyOf;
import static com.intellij.database.dialects.generic.introspector.jdbcMetadataWrappers.MetaDataUtil.qName;
import static com.intellij.database.model.ModelConsts.TABLE_OR_VIEW_KINDS;
import static com.intellij.database.model.ObjectKind.ALIAS_TYPE;
import static com.intellij.database.model.ObjectKind.ARGUMENT;
import static com.intellij.database.model.ObjectKind.COLLECTION_TYPE;
import static com.intellij.database.model.ObjectKind.COLUMN;
import static com.intellij.database.model.ObjectKind.DATABASE;
import static com.intellij.database.model.ObjectKind.FOREIGN_KEY;
import static com.intellij.database.model.ObjectKind.INDEX;
import static com.intellij.database.model.ObjectKind.KEY;
import static com.intellij.database.model.ObjectKind.OBJECT_ATTRIBUTE;
import static com.intellij.database.model.ObjectKind.OBJECT_TYPE;
import static com.intellij.database.model.ObjectKind.PACKAGE;
import static com.intellij.database.model.ObjectKind.ROUTINE;
import static com.intellij.database.model.ObjectKind.SCHEMA;
import static com.intellij.database.model.ObjectKind.SEQUENCE;
import static com.intellij.database.model.ObjectKind.SYNONYM;
import static com.intellij.database.model.ObjectKind.TABLE;
import static com.intellij.database.model.ObjectKind.TABLE_TYPE;
import static com.intellij.database.util.DasUtil.TO_NAME;
import static com.intellij.database.util.DasUtil.byKind;
import static com.intellij.database.util.DasUtil.dasTraverser;
import static com.intellij.database.util.JdbcUtil.setCatalogSafe;
import static com.intellij.util.containers.JBIterable.from;
import static com.intellij.util.containers.JBIterable.of;

/**
 * Keeps per-connection state (connection, ConnectionInfo, table types, source loader) and the
 * helper that owns the model, so one instance serves one model across attach and detach cycles.
 */
public class GenericIntrospector implements DBIntrospector {
  /**
   * Fixed at construction; init uses it to decide whether a passed model can be reused, and
   * attachToDB rejects a connection of any other Dbms.
   */
  private final Dbms myDbms;
  /**
   * Null while detached; each introspect method except introspectSessionState throws
   * AssertionError when it is null.
   */
  private DatabaseConnection myConnection;
  private ProgressIndicator myIndicator;
  private ModelFactory myModelFactory;
  /**
   * Receives a message and the cause for failures that do not abort introspection; createMeta also
   * hands it to the metadata wrapper, so it must be set before any introspect call.
   */
  private PairConsumer<String, Throwable> myErrorSink;
  /**
   * Table type names reported by the driver, passed as the type filter to every tables query; null
   * when they could not be read.
   */
  private String[] myTableTypes;
  /**
   * Object kinds mapped from myTableTypes; null means getTableFamilies applies no kind filter.
   */
  private Set<ObjectKind> myTableKinds;
  /**
   * Created exactly once by init; a non-null value is what marks the introspector as initialized.
   */
  private GenericIntrospectorHelper myHelper;
  /**
   * Captured by attachToDB and cleared by detachFromDB; isCurrent compares namespace names against
   * it to choose current databases and schemas.
   */
  private ConnectionInfo myInfo;
  /**
   * Kept in step with myWithSources by ensureHaveSourceLoader; while it is null,
   * introspectSchemasByCatalogs skips the source pass.
   */
  private @Nullable SourceLoader mySrcLoader;
  private boolean myWithSources;

  /**
   * Starts with a no-op progress indicator and source loading off; setModelFactory and init still
   * have to run before the model can be used.
   */
  public GenericIntrospector(@NotNull Dbms dbms) {
    myDbms = dbms;
    myIndicator = DumbProgressIndicator.INSTANCE;
    mySrcLoader = null;
    myWithSources = false;
  }

  /**
   * init relies on this factory whenever it is given no model, or a model of another Dbms.
   */
  public void setModelFactory(ModelFactory modelFactory) {
    this.myModelFactory = modelFactory;
  }

  @Override
  public void init(@Nullable BasicModModel model) {
    if (myHelper != null) {
      throw new IllegalStateException(getClass().getSimpleName() + " already initialized");
    }
    BasicModModel theModel = model != null && model.getDbms() == myDbms ? model : myModelFactory.createModel(myDbms);
    myHelper = new GenericIntrospectorHelper(theModel, myDbms);
  }

  @Override
  public @Nullable String getCurrentDatabase() {
    // Returns the database name captured by the last attachToDB.
    return myInfo.databaseName;
  }

  @Override
  public void attachToDB(@NotNull DatabaseConnection connection) {
    // Re-attaching first drops the previous connection's info and source loader.
    if (myConnection != null) detachFromDB();
    myConnection = connection;
    if (myDbms != connection.getDbms()) {
      throw new AssertionError(myDbms.getDisplayName() + " does not match " + connection.getDbms().getDisplayName() + ")");
    }
    // A short-lived facade is opened only to read ConnectionInfo; the finally block disconnects it
    // even when getConnectionInfo throws, and db stays null if creating the facade fails.
    DBFacade db = null;
    try {
      db = DBFacadeProvider.createFacadeWithSingleLeasedConnection(connection);
      myInfo = db.getConnectionInfo();
    }
    finally {
      if (db != null) db.disconnect();
    }
    // For DB2 only, the schema name is trimmed while the other fields are copied unchanged,
    // because isCurrent matches schema names with exact equals; for example a reported "APP  "
    // becomes "APP".
    if (myDbms == Dbms.DB2) {
      myInfo = new ConnectionInfo(
        myInfo.rdbmsName, myInfo.databaseName, myInfo.schemaName == null ? null : myInfo.schemaName.trim(),
        myInfo.userName, myInfo.serverVersion, myInfo.driverVersion
      );
    }
    // The loader is built from the connection, and attaching is the first point where one exists;
    // detaching had cleared any earlier loader.
    ensureHaveSourceLoader();
  }

  /**
   * Returns at once when the loader already matches the option: present with sources on, absent
   * with sources off. Otherwise providers are asked in extension order and the first non-null
   * loader wins; if all decline, it stays null and the next call asks again.
   */
  public void ensureHaveSourceLoader() {
    if (myWithSources == (mySrcLoader != null)) return;
    if (myWithSources) {
      for (SourceLoaderProvider provider : SourceLoaderProvider.EP_NAME.getExtensions()) {
        mySrcLoader = provider.create(myConnection);
        if (mySrcLoader != null) break;
      }
    }
    else mySrcLoader = null;
  }

  @Override
  public @NotNull Map<BasicElement, Boolean> retrieveInvalid(@NotNull Iterable<? extends BasicElement> elements) {
    // Reports no element as invalid; the map is always empty.
    return Collections.emptyMap();
  }

  @Override
  public void detachFromDB() {
    // Only connection-bound state is dropped; the helper and its model survive, so a later attach
    // continues on the same model.
    myConnection = null;
    myInfo = null;
    mySrcLoader = null;
  }

  @Override
  public void setOptions(@NotNull DBIntrospectionOptions options) {
    // Any source mode other than NO_SOURCES turns source loading on; the loader is created or
    // dropped at once.
    myWithSources = options.getSources() != DBIntrospectionOptions.SourceLoading.NO_SOURCES;
    ensureHaveSourceLoader();
  }

  @Override
  public @NotNull DBIntrospectionOptions getOptions() {
    // Returns the shared defaults, not the options last passed to setOptions.
    return BaseIntrospectionFunctions.DEFAULT_OPTIONS;
  }

  @Override
  public @NotNull BasicModModel getModel() {
    return myHelper.getModel();
  }

  @Override
  public void setProgressIndicator(@Nullable ProgressIndicator indicator) {
    // A null indicator is replaced by the no-op one, so the checkCanceled and setText calls
    // elsewhere need no null checks.
    myIndicator = indicator != null ? indicator : DumbProgressIndicator.INSTANCE;
  }

  @Override
  public @Nullable ProgressIndicator getProgressIndicator() {
    return myIndicator;
  }

  @Override
  public void introspectAuto(@NotNull BasicNamespace... namespaces) {
    if (myConnection == null) {
      throw new AssertionError("Not connected to database");
    }
    getModel().modify(BasicModRoot.class, root -> {
      DatabaseMetaDataWrapper meta = createMeta();
      myHelper.setCasing(meta.getCasing());
      // no specific namespaces requested: refresh the whole database list first
      if (namespaces.length == 0) introspectDatabaseList(meta);
      introspectSchemas(meta, schemas(namespaces));
    });
  }

  @Override
  public void introspectNamespaces() {
    if (myConnection == null) {
      throw new AssertionError("Not connected to database");
    }
    getModel().modify(BasicModRoot.class, root -> {
      DatabaseMetaDataWrapper meta = createMeta();
      myHelper.setCasing(meta.getCasing());
      introspectDatabaseList(meta);
    });
  }

  @Override
  public void introspectDatabaseSchemas(@NotNull BasicDatabase... databases) {
    if (myConnection == null) {
      throw new AssertionError("Not connected to database");
    }
    getModel().modify(BasicModRoot.class, root -> {
      DatabaseMetaDataWrapper meta = createMeta();
      myHelper.setCasing(meta.getCasing());
      introspectSchemaList(meta, JBIterable.of(databases).filter(BasicModDatabase.class));
    });
  }

  /**
   * Table types are read once per call and shared by every schema. If reading fails, the error is
   * reported and both fields become null, meaning no kind filter.
   */
  private void introspectSchemas(@NotNull DatabaseMetaDataWrapper meta, @NotNull JBIterable<BasicModSchema> schemas) {
    try {
      myTableTypes = meta.getAllTableTypes();
    }
    catch (SQLException e) {
      myErrorSink.consume("Failed to retrieve table types", e);
      myTableTypes = null;
    }
    // Each type name is mapped to an object kind through JdbcTableType.findByName and collected
    // into a set; a null or empty array gives null rather than an empty set, so an empty set never
    // blocks every family.
    myTableKinds = ArrayUtil.isEmpty(myTableTypes) ? null : JBIterable
      .of(myTableTypes)
      .transform(s -> JdbcTableType.findByName(s).getKind())
      .toSet();

    // Schemas of one database share a key, and schemas without a database are grouped under a null
    // key, so the catalog is switched once per group rather than once per schema.
    MultiMap<BasicModNamespace, BasicModSchema> byCatalog = MultiMap.create();
    for (BasicModSchema schema : schemas) {
      byCatalog.putValue(myHelper.getDatabase(schema), schema);
    }
    // The connection's catalog is saved before the passes switch it. If getCatalog throws, nothing
    // is introspected and the finally block sets the catalog to null.
    String catalog = null;
    try {
      catalog = meta.getConnection().getJdbcConnection().getCatalog();
      introspectSchemasByCatalogs(meta, byCatalog);
    }
    catch (SQLException e) {
      myErrorSink.consume("Failed to get current catalog", e);
    }
    finally {
      // Restores the saved catalog, since forEachCatalog leaves the connection on the last group's
      // catalog.
      JdbcUtil.setCatalogSafe(meta.getConnection().getJdbcConnection(), catalog);
    }
  }

  /**
   * Each pass finishes over every catalog before the next begins. Pass two needs pass one's
   * objects: columns and arguments are looked up by table and routine, and keys walk the TABLE
   * family. Foreign keys and indices run only after every schema's columns and keys exist.
   */
  private void introspectSchemasByCatalogs(@NotNull DatabaseMetaDataWrapper meta,
                                           @NotNull MultiMap<BasicModNamespace, BasicModSchema> byCatalog) {
    forEachSchemaInCatalog(meta, byCatalog, s -> {
      introspectTablesInSchema(meta, s);
      introspectRoutinesInSchema(meta, s);
      introspectTypesInSchema(meta, s);
    });
    forEachSchemaInCatalog(meta, byCatalog, s -> {
      introspectColumnsInSchema(meta, s);
      ModNamingFamily<BasicModNamedElement> tables = familyOf(s, TABLE);
      if (tables != null) tables.forEach(t -> introspectTableKeys(meta, ((BasicModTableOrView)t)));
      introspectPrototypesInSchema(meta, s);
      introspectTypeAttributesInSchema(meta, s);
    });

    forEachSchemaInCatalog(meta, byCatalog, s -> {
      ModNamingFamily<BasicModNamedElement> tables = familyOf(s, TABLE);
      if (tables != null) {
        tables.forEach(t -> introspectTableForeignKeys(meta, ((BasicModTableOrView)t)));
        tables.forEach(t -> introspectTableIndices(meta, ((BasicModTableOrView)t)));
      }
    });
    // Sources load inside writeSources, with one loadSources call per schema covering every
    // BasicModSourceAware element under it.
    if (mySrcLoader != null) {
      getModel().writeSources(() -> forEachSchemaInCatalog(meta, byCatalog, s -> {
        myIndicator.checkCanceled();
        myIndicator.setText("Sources in " + qName(s));
        mySrcLoader.loadSources(dasTraverser().withRoot(s).filter(BasicModSourceAware.class), myConnection);
      }));
    }
  }

  /**
   * Each group's catalog is set to its database name, or to null for the group without a database,
   * before its schemas are processed; the catalog is not restored here.
   */
  private static void forEachCatalog(@NotNull DatabaseMetaDataWrapper meta,
                                     @NotNull MultiMap<BasicModNamespace, BasicModSchema> grouped,
                                     @NotNull Consumer<Iterable<BasicModSchema>> process) {
    for (Entry<BasicModNamespace, Collection<BasicModSchema>> entry : grouped.entrySet()) {
      setCatalogSafe(meta.getConnection().getJdbcConnection(), entry.getKey() == null ? null : entry.getKey().getName());
      process.accept(entry.getValue());
    }
  }

  private static void forEachSchemaInCatalog(@NotNull DatabaseMetaDataWrapper meta,
                                             @NotNull MultiMap<BasicModNamespace, BasicModSchema> grouped,
                                             @NotNull Consumer<BasicModSchema> process) {
    forEachCatalog(meta, grouped, group -> group.forEach(process));
  }

  /**
   * Tables, views, sequences and synonyms of the schema are marked sync-pending, read with the
   * myTableTypes filter, and then swept; the sweep still runs after a failed query, once the error
   * has been reported.
   */
  private void introspectTablesInSchema(@NotNull DatabaseMetaDataWrapper meta, @NotNull BasicModSchema schema) {
    myIndicator.checkCanceled();
    myIndicator.setText("Table list in " + qName(schema));
    JBIterable<ModFamily<? extends BasicModTableOrView>> families = getTableFamilies(schema);
    families.forEach(ModFamily::markChildrenAsSyncPending);
    try (ClosableIt<? extends Table> tableIt = meta.tables(myHelper.asSchema(schema), null, myTableTypes)) {
      for (Table table : JBIterable.once(tableIt)) {
        myIndicator.checkCanceled();
        myHelper.createTable(schema, table);
      }
    }
    catch (SQLException e) {
      myErrorSink.consume("Failed to retrieve tables in " + qName(schema), e);
    }
    families.forEach(GenericIntrospector::cleanupFamily);
  }

  /**
   * Starts from the table and view kinds plus SEQUENCE and SYNONYM, keeps only kinds in
   * myTableKinds when known, and drops kinds the schema has no family for. For example, with
   * myTableKinds = {TABLE}, only the TABLE family is returned.
   */
  private @NotNull JBIterable<ModFamily<? extends BasicModTableOrView>> getTableFamilies(@NotNull BasicModSchema schema) {
    JBIterable<ObjectKind> kinds = JBIterable.from(TABLE_OR_VIEW_KINDS).append(SEQUENCE).append(SYNONYM);
    if (myTableKinds != null) kinds = kinds.filter(myTableKinds::contains);
    return kinds.<ModFamily<? extends BasicModTableOrView>>transform(kind -> familyOf(schema, kind)).filter(Conditions.notNull());
  }

  /**
   * Only tables of kind TABLE that have a KEY family are handled; other kinds return before
   * anything is marked.
   */
  private void introspectTableKeys(@NotNull DatabaseMetaDataWrapper meta, @NotNull BasicModTableOrView table) {
    ModFamily<?> keys = table.familyOf(KEY);
    if (table.getKind() != TABLE || keys == null) return;
    myIndicator.checkCanceled();
    myIndicator.setText("Keys in " + qName(table));
    keys.markChildrenAsSyncPending();
    try {
      // The grouping iterator is closed even if createKeys throws, and any Exception, not only
      // SQLException, is reported under the table's qualified name before the sweep.
      ClosableIt.GroupingIt<TableKey, TableKeyColumn> keyIt =
        meta.tableKeys(myHelper.asTable(table));
      try (keyIt) {
        myHelper.createKeys(table, keyIt);
      }
    }
    catch (Exception ex) {
      myErrorSink.consume(qName(table), ex);
    }
    cleanupFamily(keys);
  }

  /**
   * Same mark, fetch, sweep cycle as keys, for FOREIGN_KEY; only kind TABLE is queried.
   */
  private void introspectTableForeignKeys(@NotNull DatabaseMetaDataWrapper meta, @NotNull BasicModTableOrView table) {
    ModFamily<?> fKeys = table.familyOf(FOREIGN_KEY);
    if (table.getKind() != TABLE || fKeys == null) return;
    myIndicator.checkCanceled();
    myIndicator.setText("Foreign keys in " + qName(table));
    fKeys.markChildrenAsSyncPending();
    try {
      ClosableIt.GroupingIt<TableFKey, TableFKeyColumn> fkColumnIt =
        meta.tableFKeyColumns(myHelper.asTable(table));
      try (fkColumnIt) {
        myHelper.createForeignKeys(table, fkColumnIt);
      }
    }
    catch (Exception ex) {
      myErrorSink.consume(qName(table), ex);
    }
    cleanupFamily(fKeys);
  }

  /**
   * Same cycle for INDEX families of TABLE-kind tables; runs in the last pass, after foreign keys
   * of the same table.
   */
  private void introspectTableIndices(@NotNull DatabaseMetaDataWrapper meta, @NotNull BasicModTableOrView table) {
    ModFamily<?> indices = table.familyOf(INDEX);
    if (table.getKind() != TABLE || indices == null) return;
    myIndicator.checkCanceled();
    myIndicator.setText("Indices in " + qName(table));
    indices.markChildrenAsSyncPending();
    try {
      ClosableIt.GroupingIt<TableIndex, TableIndexColumn> indexColumnIt =
        meta.tableIndexColumns(myHelper.asTable(table));
      try (indexColumnIt) {
        myHelper.createIndices(table, indexColumnIt);
      }
    }
    catch (Exception ex) {
      myErrorSink.consume(qName(table), ex);
    }
    cleanupFamily(indices);
  }


  /**
   * One grouped query fetches the columns of every listed table in the schema, instead of one
   * query per table. name2Table is keyed by plain name, so when two families hold the same name,
   * the table iterated last wins.
   */
  private void introspectColumnsInSchema(@NotNull DatabaseMetaDataWrapper meta, @NotNull BasicModSchema schema) {
    myIndicator.checkCanceled();
    myIndicator.setText("Table columns in " + qName(schema));
    JBIterable<BasicModTableOrView> tables = getTableFamilies(schema).flatten(t -> t).filter(BasicModTableOrView.class);
    Map<String, BasicModTableOrView> name2Table = ContainerUtil.newHashMap();
    for (BasicModTableOrView table : tables) {
      markChildrenAsSyncPending(familyOf(table, COLUMN));
      name2Table.put(table.getName(), table);
    }
    try (ClosableIt.GroupingIt<Table, TableColumn> columnIt =
           meta.tableColumns(myHelper.asSchema(schema), null, name2Table.keySet())) {
      for (Table table : JBIterable.once(columnIt)) {
        myIndicator.checkCanceled();
        // groupIt yields the column rows of the current table group, which the helper consumes
        // before the outer loop advances.
        myHelper.createColumns(name2Table.get(table.name), columnIt.groupIt());
      }
    }
    catch (SQLException e) {
      myErrorSink.consume(qName(schema), e);
    }
    // Column families are swept even after a failed query; cleanupFamily ignores tables without a
    // COLUMN family.
    for (BasicModTableOrView table : tables) cleanupFamily(table.familyOf(COLUMN));
  }

  /**
   * Returns before any query or progress text when the schema has no object types. Otherwise the
   * attributes of all object types are fetched in one grouped query keyed by type name.
   */
  private void introspectTypeAttributesInSchema(@NotNull DatabaseMetaDataWrapper meta, @NotNull BasicModSchema schema) {
    myIndicator.checkCanceled();
    ModNamingFamily<?> types = familyOf(schema, OBJECT_TYPE);
    if (types == null || types.isEmpty()) return;
    myIndicator.setText("Type attributes in " + qName(schema));
    Map<String, BasicModElement> name2Type = ContainerUtil.newHashMap();
    for (BasicModElement type : types) {
      markChildrenAsSyncPending(familyOf(type, OBJECT_ATTRIBUTE));
      name2Type.put(type.getName(), type);
    }
    try (ClosableIt.GroupingIt<UserDefinedType, UserDefinedTypeAttribute> attrIt =
           meta.userDefinedTypeAttributes(myHelper.asSchema(schema), null, name2Type.keySet())) {
      for (UserDefinedType type : JBIterable.once(attrIt)) {
        myIndicator.checkCanceled();
        myHelper.createUserDefinedTypeAttributes(name2Type.get(type.name), attrIt.groupIt());
      }
    }
    catch (SQLException e) {
      myErrorSink.consume(qName(schema), e);
    }
    for (BasicModElement type : types) cleanupFamily(type.familyOf(OBJECT_ATTRIBUTE));
  }

  /**
   * Collects routines from the schema's ROUTINE family, its packages and each package's ROUTINE
   * family, and registers them in the helper's RoutineMap. The map's guessType is passed as a
   * callback to the arguments query, and map.get maps each returned routine group back to a model
   * routine.
   */
  private void introspectPrototypesInSchema(@NotNull DatabaseMetaDataWrapper meta, @NotNull BasicModSchema schema) {
    myIndicator.checkCanceled();
    myIndicator.setText("Prototypes in " + qName(schema));
    JBIterable<ModFamily<?>> routineFamilies = getRoutineFamilies(schema);
    JBIterable<BasicModRoutine> routines = routineFamilies.flatten(t -> t).filter(BasicModRoutine.class);

    GenericIntrospectorHelper.RoutineMap map = myHelper.createRoutineMap();
    for (BasicModRoutine routine : routines) {
      markChildrenAsSyncPending(familyOf(routine, ARGUMENT));
      map.put(routine);
    }
    try (ClosableIt.GroupingIt<Routine, RoutineArgument> argumentIt =
           meta.routineArguments(myHelper.asSchema(schema), null, map::guessType)) {
      for (Routine routine : JBIterable.once(argumentIt)) {
        myIndicator.checkCanceled();
        myHelper.createArguments(map.get(routine), argumentIt.groupIt());
      }
    }
    catch (SQLException e) {
      myErrorSink.consume(qName(schema), e);
    }
    for (BasicModRoutine routine : routines) cleanupFamily(routine.familyOf(ARGUMENT));
    // After every argument family is swept, the routine families are sorted again.
    routineFamilies.forEach(ModFamily::sort);
  }

  /**
   * Marks every routine family, packages included, reads all routines of the schema with no name
   * filter, then sweeps.
   */
  private void introspectRoutinesInSchema(@NotNull DatabaseMetaDataWrapper meta, @NotNull BasicModSchema schema) {
    myIndicator.checkCanceled();
    myIndicator.setText("Routine list in " + qName(schema));
    JBIterable<ModFamily<?>> routineFamilies = getRoutineFamilies(schema);
    routineFamilies.forEach(ModFamily::markChildrenAsSyncPending);
    try (ClosableIt<? extends Routine> routineIt = meta.routines(myHelper.asSchema(schema), null, null)) {
      for (Routine routine : JBIterable.once(routineIt)) {
        myIndicator.checkCanceled();
        myHelper.createRoutine(schema, routine);
      }
    }
    catch (SQLException e) {
      myErrorSink.consume("Failed to retrieve routines in " + qName(schema), e);
    }
    routineFamilies.forEach(GenericIntrospector::cleanupFamily);
  }

  /**
   * Only a Sybase schema named "dbo", in any letter case, gets extra types: every row from
   * meta.types() is created there as an ALIAS_TYPE. For any other schema or Dbms nothing is
   * queried.
   */
  private void introspectAdditionalTypes(@NotNull DatabaseMetaDataWrapper meta, @NotNull BasicModSchema schema) {
    ObjectKind target = null;
    String scName = schema.getName();
    if (myHelper.getDbms().isSybase() && "dbo".equalsIgnoreCase(scName)) {
      target = ALIAS_TYPE;
    }

    if (target != null) {
      try (ClosableIt<? extends Type> typesIt = meta.types()) {
        for (Type type : JBIterable.once(typesIt)) {
          myIndicator.checkCanceled();
          myHelper.createType(schema, type, target);
        }
      }
      catch (SQLException e) {
        myErrorSink.consume("Failed to retrieve types in " + qName(schema), e);
      }
    }
  }

  /**
   * User-defined types are read first; introspectAdditionalTypes runs before the sweep of the same
   * families, ALIAS_TYPE among them.
   */
  private void introspectTypesInSchema(@NotNull DatabaseMetaDataWrapper meta, @NotNull BasicModSchema schema) {
    myIndicator.checkCanceled();
    myIndicator.setText("Types list in " + qName(schema));
    JBIterable<ModFamily<?>> userDefinedTypeFamilies = getUserDefinedTypeFamilies(schema);
    userDefinedTypeFamilies.forEach(ModFamily::markChildrenAsSyncPending);
    try (ClosableIt<? extends UserDefinedType> userDefinedTypesIt = meta.userDefinedTypes(myHelper.asSchema(schema), null)) {
      for (UserDefinedType userDefinedType : JBIterable.once(userDefinedTypesIt)) {
        myIndicator.checkCanceled();
        myHelper.createUserDefinedType(schema, userDefinedType);
      }
    }
    catch (SQLException e) {
      myErrorSink.consume("Failed to retrieve user types in " + qName(schema), e);
    }
    introspectAdditionalTypes(meta, schema);
    userDefinedTypeFamilies.forEach(GenericIntrospector::cleanupFamily);
  }


  /**
   * The root's families decide the shape: a DATABASE family leads to a database list, a SCHEMA
   * family alone to a schema list with empty database scope, and a model with neither cannot be
   * filled, so an exception is thrown.
   */
  private void introspectDatabaseList(@NotNull DatabaseMetaDataWrapper meta) {
    if (getModel().getRoot().familyOf(DATABASE) != null) {
      introspectDatabaseListImpl(meta);
    }
    else if (getModel().getRoot().familyOf(SCHEMA) != null) {
      introspectSchemaList(meta, JBIterable.empty()); // fill all schemas with empty DB scope
    }
    else {
      throw new GenericIntrospectionException("Model does not contain database/schema namespace", null);
    }
  }

  /**
   * A failing database query aborts by throwing. When databases are returned they are swept,
   * flagged, and only the current ones get their schema lists. When none are returned, schemas are
   * filled without database scope and the existing databases are not swept.
   */
  private void introspectDatabaseListImpl(@NotNull DatabaseMetaDataWrapper meta) {
    ModNamingFamily<?> databases = familyOf(getModel().getRoot(), DATABASE);
    if (databases == null) return;
    databases.markChildrenAsSyncPending();
    boolean haveDb;
    try (ClosableIt<String> dbIt = meta.databases()) {
      haveDb = fillDatabases(dbIt);
    }
    catch (SQLException e) {
      throw new GenericIntrospectionException("Failed to retrieve databases", e);
    }
    if (haveDb) {
      cleanupFamily(databases);
      updateDatabaseFlags(databases);
      introspectSchemaList(meta, from(databases).filter(BasicModDatabase.class).filter(BasicModDatabase::isCurrent));
    }
    else { // fill schemas without DB scope
      introspectSchemaList(meta, JBIterable.empty());
      updateDatabaseFlags(databases);
    }
  }

  /**
   * The given databases' schema families are marked, and their names form the query scope. In
   * schema-as-database mode with no databases given, every database name from the driver is used
   * as scope instead. Failures throw instead of going to the error sink.
   */
  private void introspectSchemaList(@NotNull DatabaseMetaDataWrapper meta,
                                    @NotNull JBIterable<BasicModDatabase> databases) {
    for (BasicModDatabase db : databases) {
      db.getSchemas().markChildrenAsSyncPending();
    }
    JBIterable<String> dbs = databases.transform(TO_NAME);
    // in schema-as-database mode without given databases, use all database names as scope
    if (databases.isEmpty() && myHelper.isSchemaDbMode()) {
      try (ClosableIt<String> dbIt = meta.databases()) {
        dbs = JBIterable.from(ContainerUtil.collect(dbIt));
      }
      catch (SQLException e) {
        throw new GenericIntrospectionException("Failed to retrieve schemas", e);
      }
    }
    try (ClosableIt<Schema> schemaIt = meta.schemas(dbs)) {
      fillSchemas(schemaIt);
    }
    catch (SQLException e) {
      throw new GenericIntrospectionException("Failed to retrieve schemas", e);
    }
    for (BasicModDatabase db : databases) {
      cleanupFamily(db.getSchemas());
    }
  }

  /**
   * With a root SCHEMA family every schema belongs to it; otherwise each row's database is
   * created, and its schema family is marked the first time it is met. LinkedHashSet.add returns
   * true only for that first time and keeps families in encounter order. If no database results,
   * the schema is still passed to createSchema.
   */
  private void fillSchemas(Iterator<Schema> schemaIt) {
    Set<ModNamingFamily<? extends BasicModSchema>> schemaFamilies = ContainerUtil.newLinkedHashSet();
    ModNamingFamily<? extends BasicModSchema> root = familyOf(getModel().getRoot(), SCHEMA);
    if (root != null) {
      root.markChildrenAsSyncPending();
      schemaFamilies.add(root);
    }
    for (Schema schema : JBIterable.once(schemaIt)) {
      if (root == null) {
        BasicModDatabase database = myHelper.createDatabase(schema.database);
        ModNamingFamily<? extends BasicModSchema> schemas = database == null ? null : familyOf(database, SCHEMA);
        if (schemas != null && schemaFamilies.add(schemas)) {
          schemas.markChildrenAsSyncPending();
        }
      }
      myHelper.createSchema(schema);
    }
    schemaFamilies.forEach(family -> {
      cleanupFamily(family);
      updateSchemaFlags(family);
    });
  }


  /**
   * Example: schemas A (visible) and B, with ConnectionInfo schema "B": B becomes current and
   * stays hidden, since A is already visible. The current flag is cleared on all schemas only when
   * a schema was chosen. In unit-test mode with none chosen and none visible, all become visible.
   */
  private void updateSchemaFlags(ModNamingFamily<? extends BasicModSchema> schemas) {
    boolean hasVisibleSc = !schemas.jbi().filter(BasicModSchema::isVisible).isEmpty();
    BasicModSchema curSc = getCurrentOrSole(schemas);
    if (curSc != null) {
      // reset the current flag everywhere before marking the chosen schema
      schemas.forEach(s -> s.setCurrent(false));
      if (!hasVisibleSc) curSc.setVisible(true);
      curSc.setCurrent(true);
    }
    else if (ApplicationManager.getApplication().isUnitTestMode() &&
             schemas.stream().noneMatch(BasicModSchema::isVisible)) {
      schemas.forEach(sc -> sc.setVisible(true));
    }
  }

  /**
   * Returns true if the driver returned at least one database name; an empty result creates
   * nothing.
   */
  private boolean fillDatabases(Iterator<String> dbIt) {
    boolean empty = true;
    for (String db : JBIterable.once(dbIt)) {
      empty = false;
      myHelper.createDatabase(db);
    }
    return !empty;
  }

  /**
   * Unlike updateSchemaFlags, the current flag is cleared on every database even when none is
   * chosen, so a stale current database does not survive.
   */
  private void updateDatabaseFlags(ModNamingFamily<?> root) {
    JBIterable<BasicModMateDatabase> databases = JBIterable.from(root).filter(BasicModMateDatabase.class);
    boolean hasVisibleDb = !databases.filter(BasicModMateDatabase::isVisible).isEmpty();
    BasicModMateDatabase curDb = getCurrentOrSole(databases);
    for (BasicModMateDatabase database : databases) {
      database.setCurrent(false);
    }
    if (curDb != null) {
      if (!hasVisibleDb) curDb.setVisible(true);
      curDb.setCurrent(true);
    }
  }

  /**
   * Namespaces that are neither databases nor schemas, and null, are never current.
   */
  private boolean isCurrent(@Nullable BasicNamespace nsp) {
    return nsp instanceof BasicDatabase ? isCurrent((BasicDatabase)nsp) : nsp instanceof BasicSchema ? isCurrent((BasicSchema)nsp) : false;
  }

  /**
   * Exact, case-sensitive match with the database name captured at attach; always false while
   * detached.
   */
  private boolean isCurrent(@Nullable BasicDatabase db) {
    return db != null && myInfo != null && db.getName().equals(myInfo.databaseName);
  }

  /**
   * In schema-as-database mode a schema is current when it carries the database name; otherwise it
   * must equal the connection's schema name, or, only when that name is null, the user name.
   * Example: schemaName null and userName "SA" make schema "SA" current.
   */
  private boolean isCurrent(@Nullable BasicSchema sc) {
    return sc != null && myInfo != null && (
      myHelper.isSchemaDbMode() ? sc.getName().equals(myInfo.databaseName) : sc.getName().equals(myInfo.schemaName) ||
                                                                             myInfo.schemaName == null &&
                                                                             sc.getName().equals(myInfo.userName));
  }


  /**
   * The first current namespace in iteration order wins; failing that, a single namespace is
   * chosen even if it does not match. Two or more unmatched namespaces give null.
   */
  private @Nullable <T extends BasicNamespace> T getCurrentOrSole(@NotNull Iterable<? extends T> namespaces) {
    var nsp = JBIterable.from(namespaces);
    T current = nsp.filter(namespace -> isCurrent(namespace)).first();
    if (current != null) return current;
    if (nsp.size() == 1) return nsp.first();
    return null;
  }

  /**
   * A new wrapper is built on every call, bound to the error sink; a null metadata object or an
   * SQLException aborts with GenericIntrospectionException.
   */
  private @NotNull DatabaseMetaDataWrapper createMeta() {
    if (myConnection == null) throw new GenericIntrospectionException("Failed to get connection", null);
    DatabaseMetaDataWrapper wrapper;
    try {
      DatabaseMetaData metaData = myConnection.getMetaData();
      if (metaData == null) throw new GenericIntrospectionException("Connection#getMetaData() returns null. No introspection could be performed", null);
      wrapper = DatabaseMetaDataWrapper.create(myConnection, metaData).withErrorSink(myErrorSink);
    }
    catch (SQLException e) {
      throw new GenericIntrospectionException("Failed to retrieve meta data", e);
    }
    return wrapper;
  }

  /**
   * Without namespaces the traversal covers the whole model; given namespaces become its roots.
   * The traversal only descends into DATABASE nodes and keeps SCHEMA nodes.
   */
  public @NotNull JBIterable<BasicModSchema> schemas(@Nullable BasicNamespace... namespaces) {
    JBTreeTraverser<DasObject> t = getModel().traverser();
    if (namespaces != null && namespaces.length != 0) {
      t = t.withRoots(of(namespaces));
    }
    return t.expand(byKind(DATABASE)).filter(byKind(SCHEMA)).filter(BasicModSchema.class);
  }

  /**
   * Besides the schema's own ROUTINE family, the PACKAGE family itself and each package's ROUTINE
   * family are appended; packages without one are dropped by the null filter.
   */
  public @NotNull JBIterable<ModFamily<?>> getRoutineFamilies(@NotNull BasicModSchema schema) {
    JBIterable<ModFamily<?>> routineFamilies = of(schema.familyOf(ROUTINE));
    ModFamily<?> packages = schema.familyOf(PACKAGE);
    if (packages != null) {
      var pkg = of(packages);
      routineFamilies = routineFamilies.append(pkg)
        .append(pkg.flatten(t -> t)
                  .transform(t -> t.familyOf(ROUTINE))
                  .filter(Conditions.notNull()));
    }
    return routineFamilies;
  }

  /**
   * The four user-defined type kinds, with kinds the schema has no family for dropped.
   */
  public @NotNull JBIterable<ModFamily<?>> getUserDefinedTypeFamilies(@NotNull BasicModSchema schema) {
    return JBIterable.of(ALIAS_TYPE, COLLECTION_TYPE, OBJECT_TYPE, TABLE_TYPE).transform(schema::familyOf).filter(Conditions.notNull());
  }

  /**
   * A null family is ignored, so callers can pass families that are absent on an element.
   */
  private static void markChildrenAsSyncPending(@Nullable ModFamily f) {
    if (f == null) return;
    //noinspection unchecked
    f.markChildrenAsSyncPending();
  }

  /**
   * Removes children still marked sync-pending, then sorts the family; every fetch in this class
   * ends with this call.
   */
  private static void cleanupFamily(@Nullable ModFamily f) {
    if (f == null) return;
    //noinspection unchecked
    f.removeSyncPendingChildren();
    f.sort();
  }

  @Override
  public void introspectSessionState() {
    // Refreshes only the server version on the model root, from the attached connection.
    getModel().modify(BasicModRoot.class, root -> root.setServerVersion(myConnection.getVersion()));
  }

  @Override
  public void introspectFragment(@NotNull BasicNamespace namespace,
                                 boolean withSources,
                                 @NotNull ObjectKind objectKind, @NotNull
                                 String... objectNames) {
  }

  @Override
  public void introspectServerObjects() {

  }

  @Override
  public @NotNull Map<BasicElement, String[]> introspectNativeDefinitions(@NotNull Iterable<? extends BasicElement> elements,
                                                                          boolean withNestedElements) {
    return Collections.emptyMap();
  }

  @Override
  public @NotNull PairConsumer<String, Throwable> getErrorSink() {
    return myErrorSink;
  }

  @Override
  public void setErrorSink(@NotNull PairConsumer<String, Throwable> consumer) {
    myErrorSink = consumer;
  }

  /**
   * Thrown for failures that abort a whole introspection call, such as missing metadata or failed
   * database and schema lists.
   */
  private static class GenericIntrospectionException extends DBIntrospectionException {
    GenericIntrospectionException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /**
   * Creates generic introspectors, reports every server version as supported, is not native, and
   * never checks elements for being outdated.
   */
  public static class Factory implements DBIntrospector.Factory {

    /**
     * The FactoryMap gives every Dbms the same default per-object version, so getVersion returns
     * the default version of each kind.
     */
    private static final Map<Dbms, PerObjectVersion> VERSIONS = FactoryMap.create(dbms -> PerObjectVersion.DEFAULT.INSTANCE);
    private final Dbms myDbms;

    public Factory(@NotNull Dbms dbms) {
      myDbms = dbms;
    }

    @Override
    public @NotNull DBIntrospector createIntrospector(@NotNull Dbms dbms, @NotNull ModelFactory modelFactory) {
      // The introspector is built for the dbms argument; myDbms is used only by getVersion.
      GenericIntrospector introspector = new GenericIntrospector(dbms);
      introspector.setModelFactory(modelFactory);
      return introspector;
    }

    @Override
    public boolean isSupported(@NotNull Version version) {
      return true;
    }

    @Override
    public boolean isNative() {
      return false;
    }

    @Override
    public int getVersion(@NotNull ObjectKind kind) {
      return VERSIONS.get(myDbms).get(kind);
    }

    @Override
    public boolean isOutdatedCheckSupported(@NotNull BasicElement e) {
      return false;
    }
  }

  /**
   * Extension point consulted by ensureHaveSourceLoader; create may return null to decline a
   * connection, and the next provider is then asked.
   */
  public interface SourceLoaderProvider {
    ExtensionPointName<SourceLoaderProvider> EP_NAME = ExtensionPointName.create("com.intellij.database.genericSourceLoaderProvider");

    @Nullable SourceLoader create(@NotNull DatabaseConnection conn);
  }

  /**
   * Loads source text for the given elements over the connection; it is called inside the model's
   * writeSources block, once per schema.
   */
  public interface SourceLoader {
    void loadSources(@NotNull Iterable<BasicModSourceAware> elements, @NotNull DatabaseConnection conn);
  }
}
