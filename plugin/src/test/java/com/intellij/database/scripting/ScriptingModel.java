/*
 * Builds an in-memory database model for scripting tests: a root holding one current database and
 * one current schema, to which tables, columns, keys and foreign keys are added through factory
 * methods. Every element registers itself with its parent when constructed, so children lists keep
 * creation order and tests can pick elements by index. The factories pick a dialect-specific
 * subclass so that each scripting service sees the model interfaces it checks for. Tables are
 * chosen from the Rdbms given to the constructor, columns and keys from the table's own class.
 * Families are built on demand from the current children, filtered by kind.
 */
package com.intellij.database.scripting;

import com.intellij.database.model.DataType;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.*;
import com.intellij.database.model.families.Family;
import com.intellij.database.model.families.NamingFamily;
import com.intellij.database.model.mysql.MysqlSchema;
import com.intellij.database.model.mysql.MysqlTable;
import com.intellij.database.model.mysql.MysqlTableColumn;
import com.intellij.database.model.postgresbase.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.dekaf.Rdbms;

import java.util.*;

/** A small database model built in tests: a root, a current database and schema, tables in it. */
public final class ScriptingModel implements BasicModel {
  /**
   * Compared by identity against each dialect's RDBMS constant, both in the constructor and in
   * table().
   */
  private final Rdbms myRdbms;
  private final Root myRoot = new Root(this);
  public final Db db;
  public final Schema schema;

  public ScriptingModel(Rdbms rdbms) {
    myRdbms = rdbms;
    // Only Postgres and MySQL get their own database or schema classes; any other Rdbms falls back
    // to plain Db and Schema.
    boolean pg = rdbms == org.jetbrains.dekaf.Postgres.RDBMS;
    boolean my = rdbms == org.jetbrains.dekaf.Mysql.RDBMS;
    db = pg ? new PgDb(myRoot, "db") : new Db(myRoot, "db");
    // MySQL's schema is named app; every other one is named public.
    schema = pg ? new PgSchema(db, "public") : my ? new MySchema(db, "app") : new Schema(db, "public");
  }

  @Override public @NotNull Rdbms getRdbms() { return myRdbms; }
  @Override public @NotNull BasicRoot getRoot() { return myRoot; }

  /**
   * Checks the listed dialects first, then Postgres and MySQL, and returns a plain Table for
   * anything else. The subclass decides which dialect interfaces the services find on the table,
   * and through column() and key(), on its columns and keys.
   */
  public Table table(String name) {
    if (myRdbms == org.jetbrains.dekaf.H2db.RDBMS) return new H2Tbl(schema, name);
    if (myRdbms == org.jetbrains.dekaf.Oracle.RDBMS) return new OraTbl(schema, name);
    if (myRdbms == org.jetbrains.dekaf.Mssql.RDBMS) return new MsTbl(schema, name);
    if (myRdbms == org.jetbrains.dekaf.Sybase.RDBMS) return new SybTbl(schema, name);
    if (myRdbms == com.intellij.database.model.derby.Derby.RDBMS) return new DerbyTbl(schema, name);
    if (myRdbms == org.jetbrains.dekaf.Exasol.RDBMS) return new ExaTbl(schema, name);
    return myRdbms == org.jetbrains.dekaf.Postgres.RDBMS ? new PgTable(schema, name)
         : myRdbms == org.jetbrains.dekaf.Mysql.RDBMS ? new MyTable(schema, name) : new Table(schema, name);
  }

  public Column column(Table table, String name, String type, boolean notNull, String defaultExpression) {
    // Chooses the column class from the table's runtime class rather than the model's Rdbms, so a
    // column always matches its table's dialect; tables of other classes get a plain Column.
    Column c = table instanceof OraTbl ? new OraCol(table, name) : table instanceof MsTbl ? new MsCol(table, name) :
               table instanceof SybTbl ? new SybCol(table, name) : table instanceof DerbyTbl ? new DerbyCol(table, name) :
               table instanceof ExaTbl ? new ExaCol(table, name) :
               table instanceof H2Tbl ? new H2Col(table, name) : table instanceof PgTable ? new PgColumn(table, name) : table instanceof MyTable ? new MyColumn(table, name) : new Column(table, name);
    // The type text is kept as given inside a DataType, e.g. "varchar(100)", and read back through
    // getDataType().
    c.type = new DataType(type);
    c.notNull = notNull;
    c.defaultExpression = defaultExpression;
    return c;
  }

  public Key key(Table table, String name, boolean primary, String... cols) {
    // Like column(), dispatches on the table's class; H2 tables have no key subclass here and so
    // get a plain Key.
    Key k = table instanceof OraTbl ? new OraKy(table, name) : table instanceof MsTbl ? new MsKy(table, name) :
            table instanceof SybTbl ? new SybKy(table, name) : table instanceof DerbyTbl ? new DerbyKy(table, name) :
            table instanceof ExaTbl ? new ExaKy(table, name) :
            table instanceof PgTable ? new PgKey(table, name) : table instanceof MyTable ? new MyKey(table, name) : new Key(table, name);
    k.primary = primary;
    // List.of copies the varargs into an unmodifiable list; a key given no column names gets an
    // empty list.
    k.cols = List.of(cols);
    return k;
  }

  public ForeignKey foreignKey(Table table, String name, Table ref, List<String> cols, List<String> refCols) {
    // Foreign keys are always a plain ForeignKey whatever the dialect; a dialect class such as
    // MsFk has to be constructed directly.
    ForeignKey fk = new ForeignKey(table, name);
    // The referenced table and both column lists are stored as given, with no check that those
    // columns exist.
    fk.ref = ref;
    fk.cols = cols;
    fk.refCols = refCols;
    return fk;
  }

  /**
   * Generic tree node behind every model element. Kind, parent and model are fixed, while the name
   * can be changed by code in this package.
   */
  public static class El implements BasicElement {
    final BasicModel model;
    final ObjectKind kind;
    String name;
    final El parent;
    public final List<El> children = new ArrayList<>();

    El(BasicModel model, ObjectKind kind, String name, El parent) {
      this.model = model;
      this.kind = kind;
      this.name = name;
      this.parent = parent;
      // Registering here means creating an element is enough to attach it: children keep creation
      // order, and nothing detaches or moves a child.
      if (parent != null) parent.children.add(this);
    }

    /**
     * Inherits the model from the parent, so the parent must not be null; the root uses the other
     * constructor.
     */
    El(El parent, ObjectKind kind, String name) {
      this(parent.model, kind, name, parent);
    }

    @Override public BasicModel getModel() { return model; }
    @Override public @NotNull ObjectKind getKind() { return kind; }
    @Override public @NotNull String getName() { return name; }
    @Override public BasicElement getParent() { return parent; }
    @Override public @NotNull List<? extends BasicElement> getChildren() { return children; }

    @Override
    public Family<? extends BasicElement> getParentFamily() {
      // Returns the family of this element's own kind among its parent's children, or null when
      // there is no parent, as for the root.
      return parent == null ? null : parent.family(kind);
    }

    @Override
    public Family<? extends BasicElement> familyOf(@NotNull ObjectKind kind) {
      return family(kind);
    }

    /**
     * Takes a snapshot of the children of the given kind, so children added after the call do not
     * appear in the returned family.
     */
    NamingFamily<El> family(ObjectKind kind) {
      List<El> members = new ArrayList<>();
      for (El c : children) if (c.kind == kind) members.add(c);
      return new NamingFamily<>() {
        @Override public El get(@NotNull String name) {
          // Matching is exact and case-sensitive; the first child with the name wins, and null
          // means none.
          for (El e : members) if (e.name.equals(name)) return e;
          return null;
        }
        @Override public @NotNull Set<String> getNames() {
          // A LinkedHashSet keeps child order and collapses duplicate names into one.
          Set<String> names = new LinkedHashSet<>();
          for (El e : members) names.add(e.name);
          return names;
        }
        @Override public @NotNull Iterator<El> iterator() { return members.iterator(); }
      };
    }

    @Override public String toString() { return kind + " " + name; }
  }

  static final class Root extends El implements BasicRoot {
    /**
     * The root has kind ROOT, an empty name and no parent, so getParentFamily() returns null for
     * it.
     */
    Root(BasicModel model) { super(model, ObjectKind.ROOT, "", null); }
  }

  public static class Db extends El implements BasicDatabase {
    Db(El root, String name) { super(root, ObjectKind.DATABASE, name); }
    /**
     * Always reports itself current; the model's constructor creates only this one database.
     */
    @Override public boolean isCurrent() { return true; }
  }

  public static class Schema extends El implements BasicSchema {
    Schema(El db, String name) { super(db, ObjectKind.SCHEMA, name); }
    @Override public boolean isCurrent() { return true; }
  }

  public static class Table extends El implements BasicTable {
    Table(El schema, String name) { super(schema, ObjectKind.TABLE, name); }
    @SuppressWarnings("unchecked")
    @Override public @NotNull NamingFamily<? extends BasicLikeColumn> getColumns() {
      // family() is typed for El, so the result goes through the wildcard NamingFamily<?> before
      // the unchecked cast. It holds because COLUMN children are only made by the Column
      // constructor, and Column implements BasicTableColumn.
      return (NamingFamily<? extends BasicLikeColumn>)(NamingFamily<?>)family(ObjectKind.COLUMN);
    }
  }

  public static class Column extends El implements BasicTableColumn {
    /**
     * Set by ScriptingModel.column() after construction; until then type is null.
     */
    DataType type;
    boolean notNull;
    String defaultExpression;
    final int position;

    Column(El table, String name) {
      super(table, ObjectKind.COLUMN, name);
      // Counts COLUMN children after super() has added this column, so positions are 1-based and
      // skip keys: in a table built as id, name, then a key, id is 1 and name is 2.
      position = (int)table.children.stream().filter(c -> c.kind == ObjectKind.COLUMN).count();
    }

    @Override public int getPosition() { return position; }
    @Override public @NotNull DataType getDataType() { return type; }
    @Override public boolean isNotNull() { return notNull; }
    @Override public String getDefaultExpression() { return defaultExpression; }
  }

  public static class Key extends El implements BasicKey {
    boolean primary;
    /**
     * Empty until key() fills it, so a key built directly lists no columns.
     */
    List<String> cols = List.of();

    Key(El table, String name) { super(table, ObjectKind.KEY, name); }

    @Override public boolean isPrimary() { return primary; }
    @Override public @NotNull List<String> getColNames() { return cols; }
  }

  public static class ForeignKey extends El implements BasicForeignKey {
    /**
     * The referenced table; it stays null for a foreign key constructed directly, as the SQL
     * Server test does with MsFk.
     */
    Table ref;
    List<String> cols = List.of();
    List<String> refCols = List.of();

    ForeignKey(El table, String name) { super(table, ObjectKind.FOREIGN_KEY, name); }

    @Override public BasicLikeTable getRefTable() { return ref; }
    @Override public @NotNull List<String> getColNames() { return cols; }
    @Override public @NotNull List<String> getRefColNames() { return refCols; }
  }

  static final class PgDb extends Db implements PostgresBaseDatabase {
    PgDb(El root, String name) { super(root, name); }
  }

  static final class PgSchema extends Schema implements PostgresBaseSchema {
    PgSchema(El db, String name) { super(db, name); }
  }

  static final class PgTable extends Table implements PostgresBaseTable {
    PgTable(El schema, String name) { super(schema, name); }
  }

  static final class PgColumn extends Column implements PostgresBaseTableColumn {
    PgColumn(El table, String name) { super(table, name); }
  }

  static final class PgKey extends Key implements PostgresBaseConstraint {
    PgKey(El table, String name) { super(table, name); }
    /**
     * Casts the parent, which is the table that key() passed to the constructor.
     */
    @Override public BasicLikeTable getLikeTable() { return (BasicLikeTable)parent; }
  }

  static final class MySchema extends Schema implements MysqlSchema {
    MySchema(El db, String name) { super(db, name); }
  }

  public static final class MyTable extends Table implements MysqlTable {
    /**
     * Null unless a test sets it; the MySQL engine test sets different values on the two tables it
     * compares.
     */
    public String engine;

    MyTable(El schema, String name) { super(schema, name); }

    @Override public String getEngine() { return engine; }
    /**
     * The cast holds because table() makes MyTable only for a MySQL model, whose constructor makes
     * the schema a MySchema.
     */
    @Override public MysqlSchema getSchema() { return (MysqlSchema)parent; }
  }

  static final class MyKey extends Key implements com.intellij.database.model.mysql.MysqlKey {
    MyKey(El table, String name) { super(table, name); }
  }

  static final class H2Tbl extends Table implements com.intellij.database.model.h2.H2Table {
    H2Tbl(El schema, String name) { super(schema, name); }
  }

  static final class H2Col extends Column implements com.intellij.database.model.h2.H2TableColumn {
    H2Col(El table, String name) { super(table, name); }
  }

  static final class OraTbl extends Table implements com.intellij.database.model.oracle.OraTable {
    OraTbl(El schema, String name) { super(schema, name); }
  }

  static final class OraCol extends Column implements com.intellij.database.model.oracle.OraTableColumn {
    OraCol(El table, String name) { super(table, name); }
  }

  static final class OraKy extends Key implements com.intellij.database.model.oracle.OraKey {
    OraKy(El table, String name) { super(table, name); }
  }

  static final class MsTbl extends Table implements com.intellij.database.model.mssql.MsTable {
    MsTbl(El schema, String name) { super(schema, name); }
  }

  static final class MsCol extends Column implements com.intellij.database.model.mssql.MsTableColumn {
    MsCol(El table, String name) { super(table, name); }
  }

  static final class MsKy extends Key implements com.intellij.database.model.mssql.MsKey {
    MsKy(El table, String name) { super(table, name); }
  }

  static final class SybTbl extends Table implements com.intellij.database.model.sybase.SybaseTable {
    SybTbl(El schema, String name) { super(schema, name); }
  }

  public static final class SybCol extends Column implements com.intellij.database.model.sybase.SybaseTableColumn {
    /**
     * False unless a test sets it.
     */
    public boolean autoInc;

    SybCol(El table, String name) { super(table, name); }

    @Override public boolean isAutoInc() { return autoInc; }
  }

  static final class SybKy extends Key implements com.intellij.database.model.sybase.SybaseKey {
    SybKy(El table, String name) { super(table, name); }
  }

  static final class DerbyTbl extends Table implements com.intellij.database.model.derby.DerbyTable {
    DerbyTbl(El schema, String name) { super(schema, name); }
  }

  static final class DerbyCol extends Column implements com.intellij.database.model.derby.DerbyTableColumn {
    DerbyCol(El table, String name) { super(table, name); }
  }

  static final class DerbyKy extends Key implements com.intellij.database.model.derby.DerbyKey {
    DerbyKy(El table, String name) { super(table, name); }
  }

  static final class ExaTbl extends Table implements com.intellij.database.model.exasol.ExasolTable {
    ExaTbl(El schema, String name) { super(schema, name); }

    @SuppressWarnings("unchecked")
    @Override public @NotNull NamingFamily<? extends com.intellij.database.model.exasol.ExasolTableColumn> getColumns() {
      // Same unchecked double cast as Table.getColumns(), narrowed to the Exasol column type. It
      // holds because column() makes an ExaCol for every ExaTbl.
      return (NamingFamily<? extends com.intellij.database.model.exasol.ExasolTableColumn>)(NamingFamily<?>)family(ObjectKind.COLUMN);
    }
  }

  public static final class ExaCol extends Column implements com.intellij.database.model.exasol.ExasolTableColumn {
    /**
     * Both stay false and null unless a test sets them; the Exasol create test sets them on the id
     * column.
     */
    public boolean distKey;
    public com.intellij.database.model.properties.SequenceIdentity identity;

    ExaCol(El table, String name) { super(table, name); }

    @Override public boolean isDistKey() { return distKey; }
    @Override public com.intellij.database.model.properties.SequenceIdentity getSequenceIdentity() { return identity; }
  }

  static final class ExaKy extends Key implements com.intellij.database.model.exasol.ExasolKey {
    ExaKy(El table, String name) { super(table, name); }
  }

  /** An Oracle materialized view. */
  public static final class OraMv extends El implements com.intellij.database.model.oracle.OraMatView {
    /**
     * Public, since no factory method makes views; the view attaches to the schema passed in.
     */
    public OraMv(El schema, String name) { super(schema, ObjectKind.MAT_VIEW, name); }

    @SuppressWarnings("unchecked")
    @Override public @NotNull NamingFamily<? extends BasicLikeColumn> getColumns() {
      return (NamingFamily<? extends BasicLikeColumn>)(NamingFamily<?>)family(ObjectKind.COLUMN);
    }
  }

  /** An Oracle function standing on its own. */
  public static final class OraFn extends El implements com.intellij.database.model.oracle.OraSingleRoutine {
    /**
     * Kept beside children so that positions count arguments only; OraArg's constructor appends to
     * both lists.
     */
    public final List<OraArg> arguments = new ArrayList<>();

    public OraFn(El schema, String name) { super(schema, ObjectKind.ROUTINE, name); }

    @Override public @NotNull List<? extends com.intellij.database.model.oracle.OraArgument> getArguments() { return arguments; }
    @Override public @NotNull Kind getRoutineKind() { return Kind.FUNCTION; }
  }

  public static final class OraArg extends El implements com.intellij.database.model.oracle.OraArgument {
    final Direction direction;
    final DataType type;

    public OraArg(OraFn routine, String name, Direction direction, String type) {
      super(routine, ObjectKind.ARGUMENT, name);
      this.direction = direction;
      this.type = new DataType(type);
      // Appending after super() has added it to children keeps arguments in creation order.
      routine.arguments.add(this);
    }

    /**
     * Unlike Column.getPosition(), this is 0-based: the first argument created is at 0. indexOf
     * relies on identity equality, since El does not override equals.
     */
    @Override public int getPosition() { return ((OraFn)parent).arguments.indexOf(this); }
    @Override public @NotNull Direction getArgumentDirection() { return direction; }
    @Override public @NotNull DataType getDataType() { return type; }
  }

  /** A SQL Server foreign key. */
  public static final class MsFk extends ForeignKey implements com.intellij.database.model.mssql.MsForeignKey {
    /**
     * Public so tests can make SQL Server foreign keys directly. Like every element, it attaches
     * to its table on construction.
     */
    public MsFk(Table table, String name) { super(table, name); }
  }

  /** A PostgreSQL function with its definition texts as the server reports them. */
  public static final class PgFunction extends El implements PostgresBaseRoutine {
    /**
     * Raw definition texts, returned exactly as set and null until a test sets them.
     */
    public String arguments;
    public String results;
    public String language;
    public String body;

    public PgFunction(El schema, String name) { super(schema, ObjectKind.ROUTINE, name); }

    /**
     * Has no argument elements: arguments are described only by the definition text.
     */
    @Override public @NotNull List<? extends BasicArgument> getArguments() { return List.of(); }
    @Override public @NotNull Kind getRoutineKind() { return Kind.FUNCTION; }
    @Override public String getArgumentsDefinition() { return arguments; }
    @Override public String getResultsDefinition() { return results; }
    @Override public String getLanguageName() { return language; }
    @Override public CharSequence getOriginalSourceText() { return body; }
  }

  public static final class MyColumn extends Column implements MysqlTableColumn {
    /**
     * Read through isAutoInc(); the MySQL test sets it on the id column to get auto_increment.
     */
    public boolean autoInc;

    MyColumn(El table, String name) { super(table, name); }

    @Override public boolean isAutoInc() { return autoInc; }
  }
}
