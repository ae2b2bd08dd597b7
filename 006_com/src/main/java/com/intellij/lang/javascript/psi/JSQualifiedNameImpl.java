/*
 * Represents dotted qualified names as chains of immutable nodes, each holding one component and a
 * pointer to its parent, interned in a shared weak-value map keyed by the full wrapped text. Every
 * factory (component lists, dotted strings, namepaths, concat, deserialization) grows the chain
 * root-first through repeated create calls, so a name built in different ways yields one shared
 * instance while it stays reachable. Qualified text is assembled recursively into a per-thread
 * StringBuilder that each public user resets in a finally block. Serialization writes a component
 * count and then each component, and a count of zero reads back as null.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.DataInputOutputUtil;
import com.intellij.util.io.IOUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A simple implementation of JSQualifiedName based on parent pointer. Assumed to be interned.
 */
public class JSQualifiedNameImpl implements JSQualifiedName {

  /**
   * One builder per thread is reused by create and getQualifiedName; each fills it and sets its
   * length back to 0 when done, so it is empty between calls.
   */
  private static final ThreadLocal<StringBuilder> BUILDER = new ThreadLocal<>();

  /**
   * Values are weakly held so names no longer referenced can be collected; keys are the wrapped
   * qualified text, e.g. parent "a" plus "b" gives key "a.b".
   */
  private static final ConcurrentMap<String, JSQualifiedNameImpl> NAMESPACES =
    ContainerUtil.createConcurrentWeakValueMap();

  /**
   * Declared after NAMESPACES because create reads the map during static initialization. This is a
   * single empty component with no parent, returned when parsing yields no components.
   */
  public static final JSQualifiedNameImpl EMPTY = create("", null);

  @NotNull
  private final String myName;
  @Nullable
  private final JSQualifiedNameImpl myParent;

  private JSQualifiedNameImpl(@NotNull final String name, @Nullable final JSQualifiedName parent) {
    myName = name;
    // The parent must be a JSQualifiedNameImpl; any other implementation fails this cast with
    // ClassCastException.
    myParent = (JSQualifiedNameImpl) parent;
  }

  @NotNull
  public static JSQualifiedNameImpl create(@NotNull final String name, @Nullable final JSQualifiedName parent) {
    final StringBuilder builder = getBuilder();
    // The private getQualifiedName overload appends to this same builder without clearing it,
    // which is why it is used here instead of the public one.
    try {                                             // Here we intern the name manually
      if (parent != null) {
        ((JSQualifiedNameImpl) parent).getQualifiedName(builder);
        builder.append(".");
      }
      builder.append(JSStringUtil.wrapQualifiedNameComponent(name));
      final String fqn = builder.toString();
      // If two threads race, putIfAbsent returns the instance stored first, so both threads end up
      // returning the same object.
      JSQualifiedNameImpl namespace = NAMESPACES.get(fqn);
      if (namespace == null) {
        final JSQualifiedNameImpl newName = new JSQualifiedNameImpl(name, parent);
        namespace = NAMESPACES.putIfAbsent(fqn, newName);
        if (namespace == null) {
          namespace = newName;
        }
      }
      return namespace;
    }
    finally {
      clearBuilder(builder);
    }
  }

  @Nullable
  public static JSQualifiedNameImpl fromComponents(@NotNull List<String> components) {
    // An empty list returns null rather than EMPTY. For ["a", "b"], create("a", null) is followed
    // by create("b", a).
    JSQualifiedNameImpl result = null;
    for (String component : components) {
      result = create(component, result);
    }
    return result;
  }

  @Nullable
  public static JSQualifiedNameImpl fromComponents(String... components) {
    JSQualifiedNameImpl result = null;
    for (String component : components) {
      result = create(component, result);
    }
    return result;
  }

  @NotNull
  public static JSQualifiedNameImpl fromQualifiedName(@NotNull final String qualifiedName) {
    // This lookup succeeds only when the text exactly matches a stored key, i.e. the wrapped form
    // that getQualifiedName produces.
    JSQualifiedNameImpl existingNamespace = NAMESPACES.get(qualifiedName);
    if (existingNamespace != null) {
      return existingNamespace;
    }
    JSQualifiedNameImpl result = null;
    // The split ignores dots inside quotes. Each part is unwrapped here because create wraps it
    // again when building the key.
    final List<String> split = StringUtil.splitHonorQuotes(qualifiedName, '.');
    for (final String component : split) {
      result = create(JSStringUtil.unwrapQualifiedNameComponent(component), result);
    }
    return result != null ? result : EMPTY;
  }

  @Contract("null, null -> null; !null, _ -> !null; _, !null -> !null")
  @Nullable
  public static JSQualifiedName concat(@Nullable JSQualifiedName qualifier, @Nullable JSQualifiedName tail) {
    if (qualifier == null) {
      return tail;
    }
    if (tail == null) {
      return qualifier;
    }

    // Tail components are collected leaf-first and replayed root-first onto the qualifier. For
    // qualifier "a" and tail "b.c", the list is [c, b], and create(b, a) then create(c, a.b) gives
    // "a.b.c".
    final List<String> components = new SmartList<>();
    for (JSQualifiedName parent = tail; parent != null; parent = parent.getParent()) {
      components.add(parent.getName());
    }

    JSQualifiedName result = qualifier;
    for (int i = components.size() - 1; i >= 0; i--) {
      result = create(components.get(i), result);
    }
    return result;
  }

  @NotNull
  public static JSQualifiedNameImpl fromNamepath(@NotNull String namepath) {
    // A direct map lookup is only attempted when the text has neither '#' nor '~'.
    if (StringUtil.indexOfAny(namepath, "#~") == -1) {
      // optimization — simple (and the most widely used) namepaths doesn't need to be scanned further
      JSQualifiedNameImpl existingNamespace = NAMESPACES.get(namepath);
      if (existingNamespace != null) {
        return existingNamespace;
      }
    }
    int pos = 0;
    JSQualifiedNameImpl result = null;
    while (pos < namepath.length()) {
      int separatorPos = JSDocumentationUtils.findNextNamepathSeparator(namepath, pos);
      if (separatorPos == -1) {
        separatorPos = namepath.length();
      }
      // Empty segments, from a leading separator or two separators in a row, add no component.
      // With a separator at index 3 in a 5-character string, the components are substring(0,3) and
      // substring(4,5).
      if (separatorPos > pos) {
        result = create(namepath.substring(pos, separatorPos), result);
      }
      pos = separatorPos + 1;
    }
    return result != null ? result : EMPTY;
  }

  @Override
  @NotNull
  public String getName() {
    return myName;
  }

  @Override
  @NotNull
  public String getQualifiedName() {
    final StringBuilder name = getBuilder();
    try {
      getQualifiedName(name);
      return name.toString();
    }
    finally {
      clearBuilder(name);
    }
  }

  /**
   * Recursion appends the root first, so its depth equals the number of components.
   */
  private void getQualifiedName(final StringBuilder name) {
    if (myParent != null) {
      myParent.getQualifiedName(name);
      name.append(".");
    }
    name.append(JSStringUtil.wrapQualifiedNameComponent(myName));
  }

  @Override
  @Nullable
  public JSQualifiedName getParent() {
    return myParent;
  }

  @Override
  public String toString() {
    return getQualifiedName();
  }

  @Override
  public boolean equals(final Object obj) {
    // Names are compared along the whole parent chain, so equality does not depend on interning.
    // It still holds after clearNamespaces produces new instances.
    if (!(obj instanceof JSQualifiedNameImpl)) return false;
    if ((myParent == null) != (((JSQualifiedNameImpl) obj).myParent == null)) return false;
    return myName.equals(((JSQualifiedNameImpl) obj).myName) &&
           (myParent == null ? ((JSQualifiedNameImpl) obj).myParent == null : myParent.equals(((JSQualifiedNameImpl) obj).myParent));
  }

  @Override
  public int hashCode() {
    // The hash is folded recursively over the parent chain, consistent with equals.
    int result = myParent == null ? 0 : myParent.hashCode();
    result = 31 * result + myName.hashCode();
    return result;
  }

  @Nullable
  public static JSQualifiedNameImpl fromQualifiedNamedElement(@NotNull JSElementBase element) {
    final String name = element.getName();
    if (name == null) return null;
    return JSQualifiedNameImpl.create(name, element.getNamespace());
  }

  /** The element's name after the name of its namespace; null without a name. */
  @Nullable
  public static String buildFromNamespaceAndName(@NotNull com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement element) {
    final String name = element.getName();
    if (name == null) return null;
    final JSQualifiedName namespace = element.getNamespace();
    // Unlike the bare-name path, the namespaced path also interns the combined name as a side
    // effect.
    return namespace == null ? name : create(name, namespace).getQualifiedName();
  }

  @Nullable
  public static JSQualifiedName buildProvidedNamespace(@NotNull JSElementBase element) {
    final JSNamespace namespace = JSNamedTypeFactory.buildProvidedNamespace(element, true, null);
    // Local namespaces are reported as null, the same as having no namespace.
    return (namespace != null && !namespace.isLocal()) ? namespace.getQualifiedName() : null;
  }

  public static void serialize(@Nullable JSQualifiedName qualifiedName, StubOutputStream dataStream) throws IOException {
    // A null name is written as count 0, and deserialize returns null for count 0. EMPTY has one
    // empty component, so it is written as count 1.
    if (qualifiedName == null) {
      DataInputOutputUtil.writeINT(dataStream, 0);
      return;
    }
    final List<String> components = qualifiedName.toComponents();
    DataInputOutputUtil.writeINT(dataStream, components.size());
    for (String component : components) {
      // This writer uses the stub stream's name encoding, while the DataOutput variant uses IOUtil
      // UTF. Each reader must match the writer that produced the data.
      dataStream.writeName(component);
    }
  }

  @Nullable
  public static JSQualifiedNameImpl deserialize(StubInputStream dataStream) throws IOException {
    final int componentsCount = DataInputOutputUtil.readINT(dataStream);
    assert componentsCount >= 0: componentsCount;
    JSQualifiedNameImpl result = null;
    // The counter only bounds the loop; components arrive root-first as they were written.
    for (int i = componentsCount; i > 0; i--) {
      String ref = dataStream.readNameString();
      assert ref != null: result;
      result = create(ref, result);
    }
    return result;
  }

  public static void serialize(@Nullable JSQualifiedName qualifiedName, DataOutput dataStream) throws IOException {
    if (qualifiedName == null) {
      DataInputOutputUtil.writeINT(dataStream, 0);
      return;
    }
    final List<String> components = qualifiedName.toComponents();
    DataInputOutputUtil.writeINT(dataStream, components.size());
    for (String component : components) {
      IOUtil.writeUTF(dataStream, component);
    }
  }

  @Nullable
  public static JSQualifiedNameImpl deserialize(DataInput dataStream) throws IOException {
    final int componentsCount = DataInputOutputUtil.readINT(dataStream);
    assert componentsCount >= 0: componentsCount;
    JSQualifiedNameImpl result = null;
    for (int i = componentsCount; i > 0; i--) {
      String name = IOUtil.readUTF(dataStream);
      result = create(name, result);
    }
    return result;
  }

  @Nullable
  public JSQualifiedName withoutInnermostComponent(@Nullable String innermostNameToRemove) {
    final List<String> components = new SmartList<>();

    JSQualifiedName element = this;
    // The loop stops at the root, so the list holds every name except the root's, leaf first, and
    // element ends at the root.
    for (JSQualifiedName parent = element.getParent(); parent != null; parent = parent.getParent()) {
      components.add(element.getName());
      element = parent;
    }

    // When a name is given and it differs from the root's name, this instance is returned
    // unchanged.
    if (innermostNameToRemove != null && !innermostNameToRemove.equals(element.getName())) {
      return this;
    }

    // The chain is rebuilt without the root: "a.b.c" becomes "b.c", and a single-component name
    // becomes null.
    JSQualifiedName result = null;
    for (int i = components.size() - 1; i >= 0; i--) {
      result = create(components.get(i), result);
    }
    return result;
  }

  @Override
  @NotNull
  public List<String> toComponents() {
    return toComponents(this);
  }

  /**
   * Compares from the leaf backwards, so it is true when the name ends with the given components.
   * For example, "a.b.c" matches ("b", "c") but not ("a", "b"), and zero components always match.
   */
  public boolean matches(final String... components) {
    JSQualifiedName current = this;
    for (int i = components.length - 1; i >= 0; i--) {
      if (current == null || !components[i].equals(current.getName())) {
        return false;
      }
      current = current.getParent();
    }
    return true;
  }

  @NotNull
  static List<String> toComponents(JSQualifiedName qName) {
    final List<String> components = new ArrayList<>();
    for (JSQualifiedName current = qName; current != null; current = current.getParent()) {
      // Inserting at index 0 while walking from leaf to root leaves the list root-first.
      components.add(0, current.getName());
    }
    return components;
  }

  @NotNull
  public static String getTopmostParent(@NotNull JSQualifiedName qualifiedName) {
    // Climbs parent links to the root and returns its single component.
    do {
      final JSQualifiedName parent = qualifiedName.getParent();
      if (parent == null) {
        break;
      }
      qualifiedName = parent;
    }
    while (true);
    return qualifiedName.getName();
  }

  @Contract("null -> null; !null -> !null")
  @Nullable
  public static String toString(@Nullable JSQualifiedName name) {
    return name != null ? name.getQualifiedName() : null;
  }

  private static void clearBuilder(StringBuilder builder) {
    builder.setLength(0);
  }

  @NotNull
  private static StringBuilder getBuilder() {
    if (BUILDER.get() == null) {
      BUILDER.set(new StringBuilder());
    }
    return BUILDER.get();
  }

  /**
   * Later create calls make fresh instances, so names created before clearing are equal to new
   * ones but no longer the same object.
   */
  public static void clearNamespaces() {
    NAMESPACES.clear();
  }
}
