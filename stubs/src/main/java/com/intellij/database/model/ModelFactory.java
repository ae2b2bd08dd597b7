// Stand-in for the host: makes empty database models (in memory).
package com.intellij.database.model;

import com.intellij.database.Dbms;
import com.intellij.database.model.basic.*;
import com.intellij.database.model.families.ModNamingFamily;
import com.intellij.util.containers.JBIterable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.function.Consumer;

public class ModelFactory {
  /**
   * The storage is ignored here, so no model this stub makes keeps source texts.
   */
  public ModelFactory(@NotNull MemoryTextStorage storage) {
  }

  public ModelFactory(@NotNull BlackHoleTextStorage storage) {
  }

  /** An empty model of the class, made with its no-argument constructor. */
  public @NotNull <M extends BasicModModel> M createModel(@NotNull Dbms dbms, @NotNull Class<M> modelClass) {
    try {
      return modelClass.getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create " + modelClass.getName(), e);
    }
  }

  /**
   * An empty in-memory model: a root with the families of the DBMS's layout (databases, or schemas for a DBMS whose
   * catalogs are schemas), each child made in its parent's family by name with the families of its kind; what is set on
   * an element is kept and read back; changes run on the root at once.
   */
  public @NotNull BasicModModel createModel(@NotNull Dbms dbms) {
    return new MemoryModel(dbms);
  }

  private static final Map<ObjectKind, List<ObjectKind>> CHILD_KINDS = Map.of(
    ObjectKind.DATABASE, List.of(ObjectKind.SCHEMA),
    ObjectKind.SCHEMA, List.of(ObjectKind.TABLE, ObjectKind.VIEW, ObjectKind.MAT_VIEW, ObjectKind.SEQUENCE, ObjectKind.SYNONYM,
                               ObjectKind.ROUTINE, ObjectKind.ALIAS_TYPE, ObjectKind.OBJECT_TYPE, ObjectKind.COLLECTION_TYPE,
                               ObjectKind.TABLE_TYPE),
    ObjectKind.TABLE, List.of(ObjectKind.COLUMN, ObjectKind.KEY, ObjectKind.FOREIGN_KEY, ObjectKind.INDEX, ObjectKind.CHECK,
                              ObjectKind.TRIGGER),
    ObjectKind.VIEW, List.of(ObjectKind.COLUMN),
    ObjectKind.MAT_VIEW, List.of(ObjectKind.COLUMN, ObjectKind.INDEX),
    ObjectKind.ROUTINE, List.of(ObjectKind.ARGUMENT),
    ObjectKind.OBJECT_TYPE, List.of(ObjectKind.OBJECT_ATTRIBUTE));
  private static final Map<ObjectKind, Class<?>> TYPES = Map.of(
    ObjectKind.ROOT, BasicModRoot.class, ObjectKind.DATABASE, BasicModMateDatabase.class, ObjectKind.SCHEMA, BasicModSchema.class,
    ObjectKind.VIEW, BasicModTableOrView.class, ObjectKind.MAT_VIEW, BasicModTableOrView.class,
    ObjectKind.COLUMN, BasicModLikeColumn.class, ObjectKind.OBJECT_ATTRIBUTE, BasicModLikeColumn.class, ObjectKind.KEY, BasicModKey.class,
    ObjectKind.INDEX, BasicModIndex.class);

  private static final class MemoryModel implements BasicModModel {
    private final Dbms myDbms;
    private final Element myRoot;

    MemoryModel(Dbms dbms) {
      myDbms = dbms;
      // In this stub, a MySQL model holds schemas directly under the root and every other DBMS
      // gets databases there.
      myRoot = new Element(this, ObjectKind.ROOT, "", null, List.of(dbms.isMysql() ? ObjectKind.SCHEMA : ObjectKind.DATABASE));
    }

    @Override
    public @NotNull Dbms getDbms() {
      return myDbms;
    }

    @Override
    public @NotNull MetaModel getMetaModel() {
      return new MetaModel(myDbms);
    }

    @Override
    public BasicModRoot getRoot() {
      return (BasicModRoot)myRoot.myProxy;
    }

    /** The root's children: its databases (or schemas). */
    @Override
    public @NotNull JBIterable<? extends DasObject> getModelRoots() {
      return JBIterable.from(myRoot.children(null)).filter(DasObject.class);
    }

    @Override
    public <R extends BasicModRoot> void modify(@NotNull Class<R> rootClass, @NotNull Consumer<? super R> change) {
      // The change runs at once on the root, with no write action or transaction; a root class the
      // proxy does not implement gets null.
      change.accept(rootClass.isInstance(myRoot.myProxy) ? rootClass.cast(myRoot.myProxy) : null);
    }
  }

  /** One element of the model: the proxy of its kind's interfaces answers from its name, parent, families and what was set. */
  private static final class Element implements InvocationHandler {
    private final MemoryModel myModel;
    private final ObjectKind myKind;
    private String myName;
    private final Element myParent;
    private final Map<ObjectKind, NamingFamily> myFamilies = new LinkedHashMap<>();
    private final Map<String, Object> myProperties = new HashMap<>();
    private final Object myProxy;

    Element(MemoryModel model, ObjectKind kind, String name, Element parent, List<ObjectKind> childKinds) {
      myModel = model;
      myKind = kind;
      myName = name;
      myParent = parent;
      for (ObjectKind childKind : childKinds) myFamilies.put(childKind, new NamingFamily(this, childKind));
      Class<?> type = kind == ObjectKind.FOREIGN_KEY ? BasicModForeignKey.class : kind == ObjectKind.ROUTINE ? BasicModRoutine.class
                    : kind == ObjectKind.TABLE ? BasicTable.class : null;
      myProxy = Proxy.newProxyInstance(ModelFactory.class.getClassLoader(), type != null
        ? new Class<?>[]{type, kind == ObjectKind.TABLE ? BasicModTableOrView.class : BasicModNamedElement.class}
        : new Class<?>[]{TYPES.getOrDefault(kind, BasicModNamedElement.class)}, this);
    }

    private List<Object> children(@Nullable ObjectKind kind) {
      List<Object> result = new ArrayList<>();
      for (NamingFamily family : myFamilies.values()) {
        if (kind == null || family.myKind == kind) for (Element child : family.myChildren.values()) result.add(child.myProxy);
      }
      return result;
    }

    /** A foreign key's referenced table: the table of its ref table name in its ref schema (by default its own table's schema). */
    private @Nullable Object refTable() {
      Object tableName = myProperties.get("RefTableName");
      Element schema = myParent == null ? null : myParent.myParent;
      Object schemaName = myProperties.get("RefSchemaName");
      if (schema != null && schemaName != null && !schemaName.equals(schema.myName)) {
        NamingFamily schemas = schema.myParent == null ? null : schema.myParent.myFamilies.get(ObjectKind.SCHEMA);
        schema = schemas == null ? null : schemas.myChildren.get(schemaName);
      }
      NamingFamily tables = schema == null ? null : schema.myFamilies.get(ObjectKind.TABLE);
      Element table = tables == null || tableName == null ? null : tables.myChildren.get(tableName);
      return table == null ? null : table.myProxy;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      String name = method.getName();
      int count = args == null ? 0 : args.length;
      switch (name) {
        case "getName": if (count == 0) return myName; break;
        case "setName": myName = (String)args[0]; return null;
        case "getKind": return myKind;
        case "getModel": return myModel;
        // Parents are fixed when the element is made, and this stub offers no way to move an
        // element to another parent.
        case "getParent": case "getDasParent": return myParent == null ? null : myParent.myProxy;
        case "getParentFamily": return myParent == null ? null : myParent.myFamilies.get(myKind);
        case "familyOf": return myFamilies.get((ObjectKind)args[0]);
        case "getFamilies": return new ArrayList<>(myFamilies.values());
        case "getFamilyKinds": return new ArrayList<>(myFamilies.keySet());
        case "getChildren": return children(null);
        case "getDasChildren": return JBIterable.from(children((ObjectKind)args[0]));
        // The referenced table is looked up by name within the foreign key's own database only, so
        // a table in another database is never found.
        case "getRefTable": if (count == 0 && myKind == ObjectKind.FOREIGN_KEY) return refTable(); break;
        // Equality and hash are by proxy identity, so two elements with the same kind and name are
        // never equal.
        case "hashCode": return System.identityHashCode(proxy);
        case "equals": return proxy == args[0];
        case "toString": return myKind + " " + myName;
      }
      if (name.startsWith("set") && count == 1) {
        myProperties.put(name.substring(3), args[0]);
        return null;
      }
      String property = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : null;
      Class<?> type = method.getReturnType();
      if (property != null && count == 0 && myProperties.containsKey(property)) {
        Object value = myProperties.get(property);
        return type == int.class && value instanceof Number ? (Object)((Number)value).intValue() : value;
      }
      if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
      // A getter of a property never set gives false, zero or null here, unless the interface has
      // a default method, which runs instead.
      return type == boolean.class ? (Object)false : type == short.class ? (Object)(short)0 : type == int.class ? (Object)0 : null;
    }
  }

  /** The children of one kind of an element, by name in the order made; pending ones go at the next cleanup. */
  private static final class NamingFamily implements ModNamingFamily<BasicModNamedElement> {
    private final Element myOwner;
    private final ObjectKind myKind;
    private final Map<String, Element> myChildren = new LinkedHashMap<>();
    private final Set<String> myPending = new HashSet<>();

    NamingFamily(Element owner, ObjectKind kind) {
      myOwner = owner;
      myKind = kind;
    }

    @Override
    public @NotNull BasicModNamedElement createOrGet(@NotNull String name) {
      myPending.remove(name);
      Element child = myChildren.computeIfAbsent(
        name, n -> new Element(myOwner.myModel, myKind, n, myOwner, CHILD_KINDS.getOrDefault(myKind, List.of())));
      return (BasicModNamedElement)child.myProxy;
    }

    @Override
    public @NotNull Iterator<BasicModNamedElement> iterator() {
      List<BasicModNamedElement> children = new ArrayList<>();
      for (Element child : myChildren.values()) children.add((BasicModNamedElement)child.myProxy);
      return children.iterator();
    }

    @Override
    public void markChildrenAsSyncPending() {
      myPending.addAll(myChildren.keySet());
    }

    @Override
    public void removeSyncPendingChildren() {
      // Only children marked pending and not asked for again through createOrGet since then are
      // dropped.
      myChildren.keySet().removeAll(myPending);
      myPending.clear();
    }
  }
}
