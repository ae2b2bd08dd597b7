/*
 * Turns rows read from JDBC metadata into model elements: schemas, tables, columns, keys, foreign
 * keys, indices, routines, arguments and types. Each create method asks familyOf for the parent's
 * family of the row's kind, then finds or makes the child by name through create. create marks a
 * name as quoted when the current casing would change it. Two pieces of state are shared across
 * calls. The casing from setCasing affects only the elements created after it is set. The routine
 * kinds stored by createRoutine are what RoutineMap.guessType reads. Keys and foreign keys have to
 * be in the model before createIndices runs, because it compares each index with them.
 */
package com.intellij.database.dialects.generic.introspector;

import com.intellij.database.Dbms;
import com.intellij.database.dialects.generic.introspector.jdbcMetadataWrappers.ClosableIt;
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
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicModColumniation;
import com.intellij.database.model.basic.BasicModDatabase;
import com.intellij.database.model.basic.BasicModElement;
import com.intellij.database.model.basic.BasicModForeignKey;
import com.intellij.database.model.basic.BasicModIndex;
import com.intellij.database.model.basic.BasicModKey;
import com.intellij.database.model.basic.BasicModLikeColumn;
import com.intellij.database.model.basic.BasicModModel;
import com.intellij.database.model.basic.BasicModNamedElement;
import com.intellij.database.model.basic.BasicModNamespace;
import com.intellij.database.model.basic.BasicModRoutine;
import com.intellij.database.model.basic.BasicModSchema;
import com.intellij.database.model.basic.BasicModTableOrView;
import com.intellij.database.model.families.ModNamingFamily;
import com.intellij.database.model.properties.DataTypeFactory;
import com.intellij.database.model.properties.JdbcTableType;
import com.intellij.database.util.Case;
import com.intellij.database.util.Casing;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.intellij.database.dialects.generic.introspector.GenericIntrospectorLegacyModelUtils.familyOf;

/**
 * Puts the metadata rows into the model: finds or creates each object by name in its parent's family
 * of the row's kind. Rows whose family the model lacks are skipped.
 */
final class GenericIntrospectorHelper {
  private final BasicModModel myModel;
  private final Dbms myDbms;
  /**
   * Filled by createRoutine under each routine's key(); RoutineMap.guessType looks it up with a
   * specific name.
   */
  private final Map<String, Routine.Kind> myRoutineKinds = new HashMap<>();
  /**
   * Starts as exact casing. create reads this field on every call, so a later setCasing changes
   * only the elements made after it.
   */
  private Casing myCasing = Casing.create(Case.EXACT, Case.EXACT);

  GenericIntrospectorHelper(@NotNull BasicModModel model, @NotNull Dbms dbms) {
    myModel = model;
    myDbms = dbms;
  }

  @NotNull BasicModModel getModel() {
    return myModel;
  }

  @NotNull Dbms getDbms() {
    return myDbms;
  }

  void setCasing(@NotNull Casing casing) {
    myCasing = casing;
  }

  /** MySQL-like databases have catalogs only; each catalog is a schema of the model. */
  boolean isSchemaDbMode() {
    return myDbms.isMysql();
  }

  @NotNull Schema asSchema(@NotNull BasicModSchema schema) {
    // In schema-db mode the model schema's name goes into the catalog (database) slot, and the
    // schema slot is null.
    if (isSchemaDbMode()) return new Schema(schema.getName(), null);
    BasicModNamespace database = getDatabase(schema);
    // A schema whose parent is not a database gets a null catalog.
    return new Schema(database == null ? null : database.getName(), schema.getName());
  }

  @NotNull Table asTable(@NotNull BasicModTableOrView table) {
    // The parent is cast to a schema, so any other parent throws ClassCastException. The last two
    // arguments are left null.
    return new Table(asSchema((BasicModSchema)table.getParent()), table.getName(), null, null);
  }

  @Nullable BasicModNamespace getDatabase(@NotNull BasicModSchema schema) {
    BasicElement parent = schema.getParent();
    return parent instanceof BasicModDatabase ? (BasicModDatabase)parent : null;
  }

  @Nullable BasicModDatabase createDatabase(@Nullable String name) {
    if (name == null) return null;
    // Databases live in the root's DATABASE family; a database of the same name is found rather
    // than made twice.
    BasicModNamedElement database = create(familyOf(myModel.getRoot(), ObjectKind.DATABASE), name);
    // Null when the root has no database family, or when the element found is not a
    // BasicModDatabase.
    return database instanceof BasicModDatabase ? (BasicModDatabase)database : null;
  }

  /** Schemas go under the root when it keeps schemas, else under their database. */
  void createSchema(@NotNull Schema schema) {
    // A schema row without a name is skipped.
    if (schema.name == null) return;
    ModNamingFamily<BasicModNamedElement> rootSchemas = familyOf(myModel.getRoot(), ObjectKind.SCHEMA);
    // When the root has no SCHEMA family, the schema's database is found or made first, and the
    // schema goes into that database's family. If the database name is null, or that family is
    // missing too, create gets a null family and nothing is made.
    create(rootSchemas != null ? rootSchemas : familyOf(createDatabase(schema.database), ObjectKind.SCHEMA), schema.name);
  }

  void createTable(@NotNull BasicModSchema schema, @NotNull Table table) {
    // The row's type text chooses the kind, and so the family, through JdbcTableType.findByName.
    create(familyOf(schema, JdbcTableType.findByName(table.type).getKind()), table.name);
  }

  void createColumns(@Nullable BasicModTableOrView table, @NotNull Iterator<TableColumn> columns) {
    // A null table gives a null family. The loop still drains the iterator, but create returns
    // null for every row.
    ModNamingFamily<BasicModNamedElement> family = familyOf(table, ObjectKind.COLUMN);
    while (columns.hasNext()) {
      TableColumn c = columns.next();
      BasicModNamedElement column = create(family, c.name);
      if (column instanceof BasicModLikeColumn) {
        BasicModLikeColumn col = (BasicModLikeColumn)column;
        // The position is narrowed to short, so a value above 32767 wraps to a negative number.
        col.setPosition((short)c.position);
        // The length, or the precision and scale, comes from the row's size and scale through
        // typeSpec.
        col.setDataType(DataTypeFactory.of(typeSpec(c.typeName, c.jdbcType, c.size, c.scale)));
        col.setNotNull(c.notNull);
        col.setDefaultExpression(c.defaultValue);
      }
    }
  }

  /** The primary key; a key the driver gives no name is named after its table. */
  void createKeys(@NotNull BasicModTableOrView table, @NotNull ClosableIt.GroupingIt<TableKey, TableKeyColumn> keys) {
    ModNamingFamily<BasicModNamedElement> family = familyOf(table, ObjectKind.KEY);
    while (keys.hasNext()) {
      TableKey k = keys.next();
      List<String> columns = new ArrayList<>();
      // The column rows of the current key are read from groupIt() before the next key is taken.
      keys.groupIt().forEachRemaining(c -> columns.add(c.column));
      // For example, a table ORDERS with an unnamed key gets ORDERS_PK. Every key read here is set
      // as primary.
      BasicModNamedElement key = create(family, k.name != null ? k.name : table.getName() + "_PK");
      if (key instanceof BasicModKey) {
        ((BasicModKey)key).setPrimary(true);
        ((BasicModKey)key).setColNames(columns);
      }
    }
  }

  /** Foreign keys; a key the driver gives no name is named after its table and the table it refers to. */
  void createForeignKeys(@NotNull BasicModTableOrView table, @NotNull ClosableIt.GroupingIt<TableFKey, TableFKeyColumn> keys) {
    ModNamingFamily<BasicModNamedElement> family = familyOf(table, ObjectKind.FOREIGN_KEY);
    while (keys.hasNext()) {
      TableFKey k = keys.next();
      List<String> columns = new ArrayList<>();
      List<String> refColumns = new ArrayList<>();
      keys.groupIt().forEachRemaining(c -> {
        columns.add(c.column);
        // Columns and referenced columns are added in the same step, so the entries at one index
        // of the two lists form a pair.
        refColumns.add(c.refColumn);
      });
      // For example, an unnamed key from ORDERS to CUSTOMERS gets ORDERS_CUSTOMERS_FK.
      BasicModNamedElement key = create(family, k.name != null ? k.name : table.getName() + "_" + k.refTable.name + "_FK");
      if (key instanceof BasicModForeignKey) {
        BasicModForeignKey fk = (BasicModForeignKey)key;
        fk.setColNames(columns);
        // In schema-db mode the catalog name of the referenced table is the model's schema name,
        // as in asSchema.
        fk.setRefSchemaName(isSchemaDbMode() ? k.refTable.schema.database : k.refTable.schema.name);
        fk.setRefTableName(k.refTable.name);
        fk.setRefKeyName(k.refKeyName);
        fk.setRefColNames(refColumns);
      }
    }
  }

  /**
   * Indices, read after the keys and foreign keys; one the database made for a constraint (unique on a key's columns, or
   * named after a foreign key) comes with its constraint and is left out.
   */
  void createIndices(@NotNull BasicModTableOrView table, @NotNull ClosableIt.GroupingIt<TableIndex, TableIndexColumn> indices) {
    ModNamingFamily<BasicModNamedElement> family = familyOf(table, ObjectKind.INDEX);
    while (indices.hasNext()) {
      TableIndex i = indices.next();
      List<String> columns = new ArrayList<>();
      // The descending columns, kept in index order without duplicates.
      Set<String> reversed = new LinkedHashSet<>();
      indices.groupIt().forEachRemaining(c -> {
        columns.add(c.column);
        if (c.descending) reversed.add(c.column);
      });
      // The check runs before create, so a skipped index leaves no element behind.
      if (backsConstraint(table, i, columns)) continue;
      BasicModNamedElement index = create(family, i.name);
      // An index row without a name makes create return null and is dropped. An element that is
      // not a BasicModIndex but is a BasicModColumniation gets only the column list.
      if (index instanceof BasicModIndex) {
        ((BasicModIndex)index).setUnique(i.unique);
        ((BasicModIndex)index).setColNames(columns);
        ((BasicModIndex)index).setReverseColNames(reversed);
      }
      else if (index instanceof BasicModColumniation) {
        ((BasicModColumniation)index).setColNames(columns);
      }
    }
  }

  private static boolean backsConstraint(@NotNull BasicModTableOrView table, @NotNull TableIndex index, @NotNull List<String> columns) {
    ModNamingFamily<BasicModNamedElement> keys = familyOf(table, ObjectKind.KEY);
    if (index.unique && keys != null) {
      // A unique index whose columns equal a key's columns, in the same order, counts as that
      // key's own index. For example, a unique index on (id) next to primary key (id) is skipped.
      for (BasicModNamedElement key : keys) if (key instanceof BasicModKey && columns.equals(((BasicModKey)key).getColNames())) return true;
    }
    ModNamingFamily<BasicModNamedElement> foreignKeys = familyOf(table, ObjectKind.FOREIGN_KEY);
    if (foreignKeys != null && index.name != null) {
      for (BasicModNamedElement fk : foreignKeys) {
        // Both must hold: the index name starts with the foreign key's name, and the columns match
        // in order. For example, index FK_ORDERS_CUST_IDX on the same columns as foreign key
        // FK_ORDERS_CUST is skipped.
        if (index.name.startsWith(fk.getName()) && fk instanceof BasicModForeignKey &&
            columns.equals(((BasicModForeignKey)fk).getColNames())) return true;
      }
    }
    return false;
  }

  void createRoutine(@NotNull BasicModSchema schema, @NotNull Routine routine) {
    // The kind is stored even if the routine family is missing. A null kind is not stored, and any
    // earlier entry under the same key stays.
    if (routine.kind != null) myRoutineKinds.put(routine.key(), routine.kind);
    create(familyOf(schema, ObjectKind.ROUTINE), routine.name);
  }

  /** Arguments without a name (a function's result) get an empty one. */
  void createArguments(@Nullable BasicModRoutine routine, @NotNull Iterator<RoutineArgument> arguments) {
    // A null routine gives no family, so its argument rows are only drained.
    ModNamingFamily<BasicModNamedElement> family = familyOf(routine, ObjectKind.ARGUMENT);
    while (arguments.hasNext()) {
      RoutineArgument a = arguments.next();
      // Several unnamed arguments all get the empty name, so create finds them as one element.
      create(family, a.name == null ? "" : a.name);
    }
  }

  /** Structured types become object types, distinct types alias types, arrays collection types. */
  void createUserDefinedType(@NotNull BasicModSchema schema, @NotNull UserDefinedType type) {
    // Any jdbcType other than DISTINCT or ARRAY, STRUCT included, gives an object type.
    ObjectKind kind = type.jdbcType == Types.DISTINCT ? ObjectKind.ALIAS_TYPE :
                      type.jdbcType == Types.ARRAY ? ObjectKind.COLLECTION_TYPE : ObjectKind.OBJECT_TYPE;
    create(familyOf(schema, kind), type.name);
  }

  void createUserDefinedTypeAttributes(@Nullable BasicModElement type, @NotNull Iterator<UserDefinedTypeAttribute> attributes) {
    ModNamingFamily<BasicModNamedElement> family = familyOf(type, ObjectKind.OBJECT_ATTRIBUTE);
    while (attributes.hasNext()) {
      UserDefinedTypeAttribute a = attributes.next();
      BasicModNamedElement attribute = create(family, a.name);
      // Attributes keep the type name as the driver gives it, without the length that typeSpec
      // adds for columns. Their position is narrowed to short, as for columns.
      if (attribute instanceof BasicModLikeColumn) {
        ((BasicModLikeColumn)attribute).setPosition((short)a.position);
        ((BasicModLikeColumn)attribute).setDataType(DataTypeFactory.of(a.typeName));
      }
    }
  }

  void createType(@NotNull BasicModSchema schema, @NotNull Type type, @NotNull ObjectKind kind) {
    // The caller picks the kind; here only the family for that kind is looked up in the schema.
    create(familyOf(schema, kind), type.name);
  }

  @NotNull RoutineMap createRoutineMap() {
    return new RoutineMap();
  }

  /** Model routines by name, to match argument rows to. */
  final class RoutineMap {
    private final Map<String, BasicModRoutine> myRoutines = new HashMap<>();

    void put(@NotNull BasicModRoutine routine) {
      // Routines are keyed by name alone, so when two routines share a name, the one put last is
      // kept.
      myRoutines.put(routine.getName(), routine);
    }

    @Nullable BasicModRoutine get(@NotNull Routine routine) {
      // Null when no routine of that name was put.
      return myRoutines.get(routine.name);
    }

    /** The kind the routine list gave for the specific name, or null when it gave none. */
    @Nullable Routine.Kind guessType(@NotNull String specificName) {
      // Reads the helper's own map, so every RoutineMap from this helper sees the kinds of all
      // createRoutine calls so far.
      return myRoutineKinds.get(specificName);
    }
  }

  /** Finds or makes the named child; a name the database would not store as written unquoted is marked quoted. */
  private @Nullable BasicModNamedElement create(@Nullable ModNamingFamily<BasicModNamedElement> family, @Nullable String name) {
    if (family == null || name == null) return null;
    BasicModNamedElement element = family.createOrGet(name);
    // The name is compared with its plain form under the current casing. For example, if the plain
    // form were upper case, "Orders" would be marked quoted and "ORDERS" would not. The flag is
    // set again on every call, so an element that is found again takes the latest result.
    element.setNameQuoted(!myCasing.plain.apply(name).equals(name));
    return element;
  }

  /** The type name with its length, or precision and scale, e.g. VARCHAR(20) or DECIMAL(10,2). */
  private static @NotNull String typeSpec(@NotNull String typeName, int jdbcType, int size, int scale) {
    // A type name that already has parentheses is kept as it is, so no second length is added.
    if (typeName.contains("(")) return typeName;
    // Scale 0 still gives the full form; for example, NUMERIC with size 10 and scale 0 gives
    // NUMERIC(10,0).
    if (jdbcType == Types.NUMERIC || jdbcType == Types.DECIMAL) return typeName + "(" + size + "," + scale + ")";
    if (jdbcType == Types.CHAR || jdbcType == Types.VARCHAR || jdbcType == Types.NCHAR || jdbcType == Types.NVARCHAR) {
      return typeName + "(" + size + ")";
    }
    // Other types, such as INTEGER or DATE, keep the bare name.
    return typeName;
  }
}
