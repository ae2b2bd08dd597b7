/*
 * Checks that SqlModelBuilder builds the objects a SQL file defines into a modifiable database
 * model and drops model objects that no file defines any more. It also checks which missing child
 * families the builder's isIgnored check passes over without a warning. The model is a tree of
 * Node handlers, each seen through a dynamic proxy, whose at most one family per node makes
 * children on demand and tracks the children marked pending until a sync removes them. The builder
 * is driven through begin, introspect and end in that order, and the tree is then read back from
 * the Node maps rather than through the proxies.
 */
package com.intellij.sql.database;

import com.intellij.database.Dbms;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.MetaModel;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.*;
import com.intellij.database.model.families.ModNamingFamily;
import com.intellij.database.util.DasUtil;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.sql.dialects.SqlLanguageDialectEx;
import com.intellij.sql.psi.SqlDbElementType;
import com.intellij.sql.psi.SqlFile;
import com.intellij.util.containers.JBIterable;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.*;

import static com.intellij.database.model.ObjectKind.*;
import static org.junit.jupiter.api.Assertions.*;

class SqlModelBuilderTest {
  /**
   * Fixes the tree's shape: a root holds schemas, a schema holds tables and a table holds columns.
   * A column has no entry, so getFamilies gives it no family.
   */
  private static final Map<ObjectKind, ObjectKind> CHILD_KIND = Map.of(ROOT, SCHEMA, SCHEMA, TABLE, TABLE, COLUMN);

  /** An object of a small in-memory model: its children of one kind are found or made by name. */
  private static final class Node implements InvocationHandler, ModNamingFamily<BasicModNamedElement> {
    /**
     * Decides both the interface the proxy carries and, through CHILD_KIND, the kind of child this
     * node's family makes.
     */
    final ObjectKind kind;
    final String name;
    final Node parent;
    /**
     * Keyed by name in insertion order, so getChildren and iterator give children in the order
     * they were created; the column order assertion relies on this.
     */
    final Map<String, Node> children = new LinkedHashMap<>();
    /**
     * Names marked by markChildrenAsSyncPending and not asked for again through createOrGet since
     * then; removeSyncPendingChildren deletes exactly these.
     */
    final Set<String> pending = new HashSet<>();
    /**
     * The builder only ever sees this proxy, which routes every call to invoke on this node, so
     * changes to the maps show through it at once.
     */
    final Object proxy;

    Node(ObjectKind kind, String name, Node parent) {
      this.kind = kind;
      this.name = name;
      this.parent = parent;
      // Root, schema and table kinds get their model interfaces; every other kind gets the column
      // interface.
      Class<?> type = kind == ROOT ? BasicModRoot.class : kind == SCHEMA ? BasicModSchema.class : kind == TABLE ? BasicTable.class : BasicModLikeColumn.class;
      proxy = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type, BasicModNamedElement.class}, this);
    }

    /**
     * Answers by method name alone, whatever interface declared the method, so one switch serves
     * all four proxy types.
     */
    @Override
    public Object invoke(Object p, java.lang.reflect.Method m, Object[] args) throws Throwable {
      switch (m.getName()) {
        case "getName": return name;
        case "getKind": return kind;
        case "getParent": case "getDasParent": return parent == null ? null : parent.proxy;
        // A node is its own family for its single child kind only: on the root, familyOf(SCHEMA)
        // gives this node and familyOf(TABLE) gives null.
        case "familyOf": return args[0] == CHILD_KIND.get(kind) ? this : null;
        case "getFamilies": return CHILD_KIND.containsKey(kind) ? List.of(this) : List.of();
        case "getChildren": return children.values().stream().map(c -> c.proxy).toList();
        // Equality and hash go by proxy identity, and each node has exactly one proxy, so two
        // nodes that share a name under different parents stay distinct in any set or map.
        case "hashCode": return System.identityHashCode(p);
        case "equals": return p == args[0];
        case "toString": return kind + " " + name;
      }
      // A default interface method runs its own body on the proxy, which then calls back into the
      // cases above.
      if (m.isDefault()) return InvocationHandler.invokeDefault(p, m, args);
      // Every other abstract method answers false when it returns boolean and null otherwise.
      return m.getReturnType() == boolean.class ? false : null;
    }

    /**
     * Takes the name out of pending first, so a child marked pending and then asked for again
     * survives removeSyncPendingChildren. A missing child is made with the kind CHILD_KIND gives
     * for this node, and an existing one is returned as it is.
     */
    @Override
    public @NotNull BasicModNamedElement createOrGet(@NotNull String childName) {
      pending.remove(childName);
      return (BasicModNamedElement)children.computeIfAbsent(childName, n -> new Node(CHILD_KIND.get(kind), n, this)).proxy;
    }

    @Override
    public @NotNull Iterator<BasicModNamedElement> iterator() {
      // Copies the children into a list before iterating, so the builder may add or drop children
      // while it walks them.
      return children.values().stream().map(c -> (BasicModNamedElement)c.proxy).toList().iterator();
    }

    @Override
    public void markChildrenAsSyncPending() {
      // Marks every current child; between this call and removeSyncPendingChildren, each
      // createOrGet keeps its child.
      pending.addAll(children.keySet());
    }

    @Override
    public void removeSyncPendingChildren() {
      // Drops the names still pending from children, then empties pending so the next sync starts
      // with nothing marked.
      children.keySet().removeAll(pending);
      pending.clear();
    }
  }

  /** An object a SQL file defines, as the SQL engine hands it over. */
  private static DasObject defined(ObjectKind kind, String name, DasObject parent, List<DasObject> columns) {
    // Answers the parent and the columns it was given; asked for children of any other kind, it
    // gives an empty iterable.
    return new DasObject() {
      @Override public @NotNull String getName() { return name; }
      @Override public @NotNull ObjectKind getKind() { return kind; }
      @Override public DasObject getDasParent() { return parent; }
      @Override public @NotNull JBIterable<DasObject> getDasChildren(ObjectKind k) { return JBIterable.from(k == COLUMN ? columns : List.of()); }
    };
  }

  @Test
  void theTablesOfTheFilesAreBuiltIntoTheModelAndObjectsNoLongerDefinedAreDropped() {
    Node root = new Node(ROOT, "", null);
    // The root holds schema public before the build, and the assertions expect it to be the root's
    // only schema afterwards.
    Node schema = root.children.computeIfAbsent("public", n -> new Node(SCHEMA, n, root));
    // No file defines old, so its absence after the build shows that the builder's mark-and-remove
    // pass ran over the schema's tables.
    schema.createOrGet("old");
    BasicModModel model = new BasicModModel() {
      @Override public @NotNull Dbms getDbms() { return Dbms.MYSQL; }
      @Override public BasicModRoot getRoot() { return (BasicModRoot)root.proxy; }
      // Hands the root proxy to the change at once, so every edit lands on the Node tree the
      // assertions read.
      @Override public <R extends BasicModRoot> void modify(@NotNull Class<R> rootClass, @NotNull java.util.function.Consumer<? super R> change) {
        change.accept(rootClass.cast(root.proxy));
      }
      @Override public @NotNull MetaModel getMetaModel() {
        return new MetaModel(Dbms.MYSQL) {
          // Maps a kind code back to schema, table or column, and gives null for any other code.
          @Override public Object findKind(@NotNull String code) { return CHILD_KIND.values().stream().filter(k -> k.code().equals(code)).findFirst().orElse(null); }
        };
      }
    };
    // a dialect of the DBMS whose dialect registration the descriptor holds
    SqlLanguageDialectEx dialect = new SqlLanguageDialectEx("SQL-017-model-builder-test") {
      @Override public @NotNull Dbms getDbms() { return Dbms.MYSQL; }
      @Override public BuiltinFunctions getSupportedFunctions() { return null; }
    };
    // create table orders(id int, total decimal), with no schema named
    List<DasObject> columns = new ArrayList<>();
    // The columns are added after the table exists because each column names the table as its
    // parent; the list is filled in place for the same reason.
    DasObject orders = defined(TABLE, "orders", null, columns);
    columns.add(defined(COLUMN, "id", orders, List.of()));
    columns.add(defined(COLUMN, "total", orders, List.of()));
    // The file answers two calls: its language is the dialect, and its traverser starts at orders,
    // through which the columns are reached. Any other call runs its default body or gets null.
    SqlFile file = (SqlFile)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SqlFile.class}, (p, m, args) ->
      switch (m.getName()) {
        case "getLanguage" -> dialect;
        case "traverser" -> DasUtil.dasTraverser().withRoot(orders);
        default -> m.isDefault() ? InvocationHandler.invokeDefault(p, m, args) : null;
      });

    SqlModelBuilder builder = new SqlModelBuilder(ProjectManager.getInstance().getDefaultProject(), model, new HashMap<>());
    builder.begin(false);
    // begin, introspect and end must run in this order; introspect is expected to return 1 for the
    // single file handed in.
    assertEquals(1, builder.introspect(List.of(file), 0, true, -1L));
    builder.end();

    assertEquals(Set.of("public"), root.children.keySet());
    assertEquals(Set.of("orders"), schema.children.keySet());
    // Checked as a list, not a set, so id before total shows that the columns were created in the
    // order the table lists them.
    assertEquals(List.of("id", "total"), List.copyOf(schema.children.get("orders").children.keySet()));
  }

  @Test
  void missingFamiliesThatAreExpectedGiveNoWarning() {
    // Any DBMS: the ANY pseudo kind, roles under a schema, constraints of an object type.
    assertTrue(SqlModelBuilder.isIgnored(Dbms.POSTGRES, ObjectKind.TABLE, SqlDbElementType.ANY));
    assertTrue(SqlModelBuilder.isIgnored(Dbms.POSTGRES, ObjectKind.SCHEMA, ObjectKind.ROLE));
    assertTrue(SqlModelBuilder.isIgnored(Dbms.MYSQL, ObjectKind.OBJECT_TYPE, SqlDbElementType.CONSTRAINT));
    // The negative cases show how narrow each rule is: constraints under an object type are
    // ignored, but columns under one are not.
    assertFalse(SqlModelBuilder.isIgnored(Dbms.MYSQL, ObjectKind.OBJECT_TYPE, ObjectKind.COLUMN));
    assertFalse(SqlModelBuilder.isIgnored(Dbms.POSTGRES, ObjectKind.SCHEMA, ObjectKind.TABLE));

    // Oracle: everything under a package body, operators and exceptions under a schema.
    assertTrue(SqlModelBuilder.isIgnored(Dbms.ORACLE, ObjectKind.BODY, ObjectKind.ROUTINE));
    assertTrue(SqlModelBuilder.isIgnored(Dbms.ORACLE, ObjectKind.SCHEMA, ObjectKind.OPERATOR));
    assertTrue(SqlModelBuilder.isIgnored(Dbms.ORACLE, ObjectKind.SCHEMA, ObjectKind.EXCEPTION));
    assertFalse(SqlModelBuilder.isIgnored(Dbms.ORACLE, ObjectKind.SCHEMA, ObjectKind.TABLE));
    // The same pairs are expected to exist elsewhere.
    assertFalse(SqlModelBuilder.isIgnored(Dbms.POSTGRES, ObjectKind.BODY, ObjectKind.ROUTINE));
    assertFalse(SqlModelBuilder.isIgnored(Dbms.POSTGRES, ObjectKind.SCHEMA, ObjectKind.EXCEPTION));
  }
}
