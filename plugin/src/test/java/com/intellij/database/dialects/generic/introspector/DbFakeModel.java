/*
 * Backs each model object with a Node whose dynamic proxy implements the model interfaces listed
 * for its kind, so the introspector works through those interfaces while a test reads the state
 * straight from Node fields. Children come into being only through a Fam's createOrGet, which
 * builds a Node carrying the child families listed for its kind. Setter calls land in props under
 * the method name minus its prefix, and later getters and is-methods read them back. A refresh
 * relies on markChildrenAsSyncPending, then createOrGet for each surviving name, then
 * removeSyncPendingChildren.
 */
package com.intellij.database.dialects.generic.introspector;

import com.intellij.database.Dbms;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.*;
import com.intellij.database.model.families.ModNamingFamily;
import org.jetbrains.annotations.NotNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.function.Consumer;

import static com.intellij.database.model.ObjectKind.*;

/**
 * A small in-memory model for the introspector tests: each object is found or made by name in its
 * parent's family of its kind, and what the introspector sets on it is kept in its properties.
 */
final class DbFakeModel implements BasicModModel {
  /**
   * Child families each node gets, by its kind; a kind absent here, such as COLUMN, KEY or
   * ARGUMENT, gets none, so find can go no deeper than it.
   */
  private static final Map<ObjectKind, List<ObjectKind>> CHILD_KINDS = Map.of(
    DATABASE, List.of(SCHEMA),
    SCHEMA, List.of(TABLE, VIEW, ROUTINE),
    TABLE, List.of(COLUMN, KEY, FOREIGN_KEY, INDEX),
    VIEW, List.of(COLUMN),
    ROUTINE, List.of(ARGUMENT));
  /**
   * Interfaces each kind's proxy implements; kinds without an entry fall back to
   * BasicModNamedElement alone. Listing BasicModNamedElement for FOREIGN_KEY and ROUTINE
   * guarantees that the cast in Fam.createOrGet holds for their proxies.
   */
  private static final Map<ObjectKind, Class<?>[]> TYPES = Map.of(
    ROOT, new Class<?>[]{BasicModRoot.class},
    DATABASE, new Class<?>[]{BasicModMateDatabase.class},
    SCHEMA, new Class<?>[]{BasicModSchema.class},
    TABLE, new Class<?>[]{BasicModTableOrView.class},
    VIEW, new Class<?>[]{BasicModTableOrView.class},
    COLUMN, new Class<?>[]{BasicModLikeColumn.class},
    KEY, new Class<?>[]{BasicModKey.class},
    FOREIGN_KEY, new Class<?>[]{BasicModForeignKey.class, BasicModNamedElement.class},
    INDEX, new Class<?>[]{BasicModIndex.class},
    ROUTINE, new Class<?>[]{BasicModRoutine.class, BasicModNamedElement.class});

  final Node root;

  /** A model whose root keeps the given kinds (DATABASE and/or SCHEMA). */
  DbFakeModel(ObjectKind... rootKinds) {
    // The root has an empty name and no parent, so getParent on its proxy returns null; with no
    // kinds given the root has no families at all.
    root = new Node(ROOT, "", null, List.of(rootKinds));
  }

  @Override
  public @NotNull Dbms getDbms() {
    return Dbms.H2;
  }

  @Override
  public BasicModRoot getRoot() {
    return (BasicModRoot)root.proxy;
  }

  @Override
  public <R extends BasicModRoot> void modify(@NotNull Class<R> rootClass, @NotNull Consumer<? super R> change) {
    // Applies the change directly to the live root proxy, with no copy or transaction; Class.cast
    // throws ClassCastException if the proxy does not implement rootClass.
    change.accept(rootClass.cast(root.proxy));
  }

  /** The node at the path of names below the root, e.g. ("DB", "PUBLIC", "ORDERS"); null when absent. */
  Node find(String... path) {
    Node node = root;
    for (String name : path) {
      // Takes the first family, in insertion order, that holds the name, so a name shared across
      // kinds resolves to the earlier kind: under a table, a column and a key both named ID
      // resolve to the column.
      node = node.families.values().stream().map(f -> f.children.get(name)).filter(Objects::nonNull).findFirst().orElse(null);
      if (node == null) return null;
    }
    return node;
  }

  static final class Node implements InvocationHandler {
    final ObjectKind kind;
    final String name;
    final Node parent;
    /**
     * LinkedHashMap keeps families in CHILD_KINDS order, which fixes both find's precedence and
     * the order of getChildren.
     */
    final Map<ObjectKind, Fam> families = new LinkedHashMap<>();
    /**
     * Holds setX arguments keyed by X; for example, setDataType(t) is stored under "DataType".
     */
    final Map<String, Object> props = new HashMap<>();
    final Object proxy;

    Node(ObjectKind kind, String name, Node parent, List<ObjectKind> childKinds) {
      this.kind = kind;
      this.name = name;
      this.parent = parent;
      for (ObjectKind k : childKinds) families.put(k, new Fam(this, k));
      proxy = Proxy.newProxyInstance(getClass().getClassLoader(), TYPES.getOrDefault(kind, new Class<?>[]{BasicModNamedElement.class}), this);
    }

    Set<String> names(ObjectKind kind) {
      Fam family = families.get(kind);
      // Returns the family's live key set in creation order, or an empty set when the node has no
      // family of that kind.
      return family == null ? Set.of() : family.children.keySet();
    }

    @Override
    public Object invoke(Object p, Method m, Object[] args) throws Throwable {
      String n = m.getName();
      switch (n) {
        case "getName": return name;
        case "getKind": return kind;
        // getDasParent answers the same as getParent.
        case "getParent": case "getDasParent": return parent == null ? null : parent.proxy;
        // Returns the Fam itself as the naming family, or null for a kind this node has no family
        // for.
        case "familyOf": return families.get((ObjectKind)args[0]);
        case "getChildren": {
          List<Object> children = new ArrayList<>();
          // Builds a fresh list across all families, in family order and then in creation order
          // within each.
          for (Fam f : families.values()) for (Node c : f.children.values()) children.add(c.proxy);
          return children;
        }
        case "getModel": return null;
        // Identity-based answers that never recurse into invoke.
        case "hashCode": return System.identityHashCode(p);
        case "equals": return p == args[0];
        case "toString": return kind + " " + name;
      }
      // Any one-argument setX stores its argument whatever its declared type; for example,
      // setColNames(list) lands under "ColNames".
      if (n.startsWith("set") && args != null && args.length == 1) {
        props.put(n.substring(3), args[0]);
        return null;
      }
      // Boolean is-methods read the stored flag and default to false, so isCurrent stays false
      // until setCurrent(true) is called.
      if (n.startsWith("is") && args == null && m.getReturnType() == boolean.class) return props.getOrDefault(n.substring(2), false);
      // Getters answer only once a value has been set; otherwise the call falls through.
      if (n.startsWith("get") && args == null && props.containsKey(n.substring(3))) return props.get(n.substring(3));
      // Default interface methods run their own body against the proxy.
      if (m.isDefault()) return InvocationHandler.invokeDefault(p, m, args);
      // Any other call throws with the method's name, so the failing test shows which call went
      // unanswered.
      throw new UnsupportedOperationException(n);
    }
  }

  static final class Fam implements ModNamingFamily<BasicModNamedElement> {
    final Node owner;
    final ObjectKind kind;
    final Map<String, Node> children = new LinkedHashMap<>();
    /**
     * Names marked by markChildrenAsSyncPending that createOrGet has not yet confirmed.
     */
    final Set<String> pending = new HashSet<>();

    Fam(Node owner, ObjectKind kind) {
      this.owner = owner;
      this.kind = kind;
    }

    @Override
    public @NotNull BasicModNamedElement createOrGet(@NotNull String name) {
      // Unmarking is what keeps a re-created name through the next removeSyncPendingChildren; an
      // existing node comes back with its old props intact.
      pending.remove(name);
      return (BasicModNamedElement)children.computeIfAbsent(name, x -> new Node(kind, x, owner, CHILD_KINDS.getOrDefault(kind, List.of()))).proxy;
    }

    @Override
    public @NotNull Iterator<BasicModNamedElement> iterator() {
      // Iterates a snapshot, so callers can create children while looping without a
      // ConcurrentModificationException.
      return new ArrayList<>(children.values()).stream().map(c -> (BasicModNamedElement)c.proxy).iterator();
    }

    @Override
    public void markChildrenAsSyncPending() {
      pending.addAll(children.keySet());
    }

    @Override
    public void removeSyncPendingChildren() {
      // After marking {A, B, C} and re-creating A and C, only B is removed; the set is then
      // cleared for the next round.
      children.keySet().removeAll(pending);
      pending.clear();
    }
  }
}
