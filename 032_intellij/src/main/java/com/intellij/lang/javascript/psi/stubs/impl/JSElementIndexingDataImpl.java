/*
 * Holds the extra indexing data attached to a JavaScript stub: implicit elements, typedef pairs,
 * base-type pairs, two explicit class and interface markers, and a string map. Callers fill an
 * instance through the add and set methods. serialize writes it as one flag byte and then a count
 * plus payload for each non-empty section; deserialize reads those sections back in the same order
 * and binds each implicit element to the stub's PSI. index feeds the stored data into several stub
 * indexes. Framework handlers get the first chance at each implicit element.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.ByteFlagsSerializer;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.stubs.JSBaseTypesIndex;
import com.intellij.lang.javascript.psi.stubs.JSClassIndex;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElementProviderStub;
import com.intellij.lang.javascript.psi.stubs.JSNamespaceMembersIndex;
import com.intellij.lang.javascript.psi.stubs.JSSubclassIndex;
import com.intellij.lang.javascript.psi.stubs.JSSymbolIndex2;
import com.intellij.lang.javascript.psi.stubs.JSSymbolQualifiedNamesIndex;
import com.intellij.lang.javascript.psi.stubs.JSTypedefIndex;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.SmartList;
import com.intellij.util.io.DataInputOutputUtil;
import com.intellij.util.io.StringRef;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSElementIndexingDataImpl implements JSElementIndexingData {
  /** Every key under which a user string has been stored. */
  private static final UserStringKeysRegistry ourUserStringKeysRegisty = new UserStringKeysRegistry();

  private static final class UserStringKeysRegistry {
    private final Set<String> myKeys = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Only records the key; it never rejects one.
     */
    void checkRegistered(@NotNull String key) {
      myKeys.add(key);
    }
  }

  private static final BooleanStructureElement HAS_ELEMENTS_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_TYPEDEFS_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_BASE_TYPES_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement IS_CLASS_EXPLICITLY_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement IS_INTERFACE_EXPLICITLY_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_USER_STRINGS_FLAG = new BooleanStructureElement();
  /**
   * Packs the six booleans into the single flag byte. serialize and deserialize both go through
   * this structure and the same flag objects, so a bit that is written is read back as the same
   * flag.
   */
  private static final FlagsStructure OUR_FLAGS_STRUCTURE = new FlagsStructure(
    HAS_ELEMENTS_FLAG,
    HAS_TYPEDEFS_FLAG,
    HAS_BASE_TYPES_FLAG,
    IS_CLASS_EXPLICITLY_FLAG,
    IS_INTERFACE_EXPLICITLY_FLAG,
    HAS_USER_STRINGS_FLAG
  );

  @Nullable
  private Collection<JSImplicitElement> myElements;
  @Nullable
  private Collection<Pair<String, String>> myTypedefs;
  @Nullable
  private Collection<Pair<String, String>> myBaseTypes;
  private boolean myIsClassExplicitly;
  private boolean myIsInterfaceExplicitly;
  /**
   * Not annotated, but it stays null until the first putUserString or a deserialize that finds
   * user strings.
   */
  private Map<String, String> myUserStrings;

  public JSElementIndexingDataImpl() {
    this(null);
  }

  /**
   * The given collection is kept as is, not copied, so later addImplicitElement calls add to it.
   */
  public JSElementIndexingDataImpl(@Nullable Collection<JSImplicitElement> elements) {
    myElements = elements;
  }

  @Nullable
  public static JSElementIndexingData deserialize(StubInputStream dataStream, @NotNull final JSImplicitElementProviderStub<?> stub) throws IOException {
    final byte flags = dataStream.readByte();
    boolean hasElements = ByteFlagsSerializer.INSTANCE.readValue(OUR_FLAGS_STRUCTURE, HAS_ELEMENTS_FLAG, flags);
    boolean hasTypedefs = ByteFlagsSerializer.INSTANCE.readValue(OUR_FLAGS_STRUCTURE, HAS_TYPEDEFS_FLAG, flags);
    boolean hasBaseTypes = ByteFlagsSerializer.INSTANCE.readValue(OUR_FLAGS_STRUCTURE, HAS_BASE_TYPES_FLAG, flags);
    boolean isClassExplicitly = ByteFlagsSerializer.INSTANCE.readValue(OUR_FLAGS_STRUCTURE, IS_CLASS_EXPLICITLY_FLAG, flags);
    boolean isInterfaceExplicitly = ByteFlagsSerializer.INSTANCE.readValue(OUR_FLAGS_STRUCTURE, IS_INTERFACE_EXPLICITLY_FLAG, flags);
    boolean hasUserStrings = ByteFlagsSerializer.INSTANCE.readValue(OUR_FLAGS_STRUCTURE, HAS_USER_STRINGS_FLAG, flags);

    if (!hasElements && !hasTypedefs && !hasBaseTypes
      && !isClassExplicitly && !isInterfaceExplicitly
      && !hasUserStrings) return null;

    final JSElementIndexingDataImpl data = new JSElementIndexingDataImpl();

    if (hasElements) {
      final int elementsCount = DataInputOutputUtil.readINT(dataStream);
      // serialize sets a section's flag only when the section is non-empty, so a count of zero
      // means the stream is out of step.
      assert elementsCount > 0;
      data.myElements = new SmartList<JSImplicitElement>();
      // Each restored element gets this stub's PSI as its provider, so it resolves back to the
      // declaring element.
      final PsiElement element = stub.getPsi();
      for (int i = 0; i < elementsCount; i++) {
        final JSImplicitElementImpl.Builder builder = JSImplicitElementImpl.deserialize(dataStream);
        data.myElements.add(builder.setProvider(element).toImplicitElement());
      }
    }

    if (hasTypedefs) {
      final int typedefsCount = DataInputOutputUtil.readINT(dataStream);
      assert typedefsCount > 0;
      final SmartList<Pair<String, String>> typedefs = new SmartList<Pair<String, String>>();
      for (int i = 0; i < typedefsCount; i++) {
        final StringRef typeName = dataStream.readName();
        final StringRef type = dataStream.readName();
        // Null names are kept as null components here. The base-type and user-string sections
        // below drop such pairs instead.
        typedefs.add(Pair.create(typeName != null ? typeName.getString() : null, type != null ? type.getString() : null));
      }
      data.myTypedefs = typedefs;
    }

    if (hasBaseTypes) {
      final int baseTypesCount = DataInputOutputUtil.readINT(dataStream);
      assert baseTypesCount > 0;
      Collection<Pair<String, String>> baseTypes = new SmartList<Pair<String, String>>();
      for (int i = 0; i < baseTypesCount; i++) {
        final StringRef classNameRef = dataStream.readName();
        final StringRef baseType = dataStream.readName();
        // A pair with either side missing is skipped, so the result may hold fewer pairs than the
        // count read.
        if (classNameRef != null && baseType != null) {
          baseTypes.add(Pair.create(classNameRef.getString(), baseType.getString()));
        }
      }
      data.myBaseTypes = baseTypes;
    }

    // These two flags carry no payload; the flag byte alone restores them.
    data.myIsClassExplicitly = isClassExplicitly;
    data.myIsInterfaceExplicitly = isInterfaceExplicitly;

    if (hasUserStrings) {
      final int userStringsCount = DataInputOutputUtil.readINT(dataStream);
      assert userStringsCount > 0;
      Map<String, String> userStrings = new THashMap<String, String>(userStringsCount);
      for (int i = 0; i < userStringsCount; i++) {
        final StringRef keyRef = dataStream.readName();
        final StringRef valueRef = dataStream.readName();
        if (keyRef != null && valueRef != null) {
          userStrings.put(keyRef.getString(), valueRef.getString());
        }
      }
      data.myUserStrings = userStrings;
    }

    return data;
  }

  /**
   * Writes the flag byte first and then each non-empty section as a count followed by name pairs
   * or serialized elements. For example, two typedefs plus the explicit-class marker give a byte
   * with the typedef and class flags set, then the count 2, then four names.
   */
  public static void serialize(@Nullable JSElementIndexingData indexingData, StubOutputStream dataStream) throws IOException {
    byte flags = 0;
    // A lone zero byte keeps the stream readable. deserialize then sees no flags and returns null.
    if (indexingData == null) {
      dataStream.writeByte(flags);
      return;
    }
    final ByteFlagsSerializer serializer = ByteFlagsSerializer.INSTANCE;

    final Collection<JSImplicitElement> elements = indexingData.getImplicitElements();
    boolean hasImplicitElements = elements != null && !elements.isEmpty();
    flags = serializer.writeValue(OUR_FLAGS_STRUCTURE, HAS_ELEMENTS_FLAG, hasImplicitElements, flags);

    final Collection<Pair<String, String>> typedefs = indexingData.getTypedefs();
    boolean hasTypedefs = typedefs != null && !typedefs.isEmpty();
    flags = serializer.writeValue(OUR_FLAGS_STRUCTURE, HAS_TYPEDEFS_FLAG, hasTypedefs, flags);

    final Collection<Pair<String, String>> baseTypes = indexingData.getBaseTypes();
    boolean hasBaseTypes = baseTypes != null && !baseTypes.isEmpty();
    flags = serializer.writeValue(OUR_FLAGS_STRUCTURE, HAS_BASE_TYPES_FLAG, hasBaseTypes, flags);
    flags = serializer.writeValue(OUR_FLAGS_STRUCTURE, IS_CLASS_EXPLICITLY_FLAG, indexingData.isClassExplicitly(), flags);
    flags = serializer.writeValue(OUR_FLAGS_STRUCTURE, IS_INTERFACE_EXPLICITLY_FLAG, indexingData.isInterfaceExplicitly(), flags);

    final Map<String, String> userStrings = indexingData.getUserStrings();
    boolean hasUserStrings = userStrings != null && !userStrings.isEmpty();
    flags = serializer.writeValue(OUR_FLAGS_STRUCTURE, HAS_USER_STRINGS_FLAG, hasUserStrings, flags);

    // The byte must be fully built before any payload, because deserialize decides which sections
    // to read from it alone.
    dataStream.writeByte(flags);

    if (hasImplicitElements) {
      DataInputOutputUtil.writeINT(dataStream, elements.size());

      for (JSImplicitElement element : elements) {
        element.serialize(dataStream);
      }
    }

    if (hasTypedefs) {
      DataInputOutputUtil.writeINT(dataStream, typedefs.size());

      for (Pair<String,String> typedef : typedefs) {
        dataStream.writeName(typedef.first);
        dataStream.writeName(typedef.second);
      }
    }

    if (hasBaseTypes) {
      DataInputOutputUtil.writeINT(dataStream, baseTypes.size());

      for (Pair<String,String> baseType : baseTypes) {
        dataStream.writeName(baseType.first);
        dataStream.writeName(baseType.second);
      }
    }

    if (hasUserStrings) {
      DataInputOutputUtil.writeINT(dataStream, userStrings.size());

      // Map iteration order is not fixed, but deserialize rebuilds a map, so the order does not
      // matter.
      for (Map.Entry<String, String> entry : userStrings.entrySet()) {
        dataStream.writeName(entry.getKey());
        dataStream.writeName(entry.getValue());
      }
    }
  }

  /**
   * For each implicit element not claimed by a framework handler, records its name, its
   * class-index entry when it is a class or interface, its namespace once per distinct namespace,
   * and its qualified name. Typedef names go to the typedef index. The first and second parts of
   * each base-type pair go to the base-types and subclass indexes, each reported once.
   */
  public static void index(@Nullable JSElementIndexingData data, @NotNull StubElement<?> stub, @NotNull IndexSink sink) {
    if (data == null) return;
    final Collection<JSImplicitElement> elements = data.getImplicitElements();
    if (elements != null) {
      Set<String> indexedNamespaces = null;
      for (JSImplicitElement element : elements) {
        // A handler that returns true has indexed the element itself, so the default keys are
        // skipped for it.
        if (indexImplicitElement(element, sink)) continue;

        final String elementName = element.getName();
        sink.occurrence(JSSymbolIndex2.KEY, elementName);
        final JSElementBase.ClassOrInterface classOrInterface = element.isClassOrInterface();
        if (classOrInterface != JSElementBase.ClassOrInterface.NONE) {
          boolean isInterface = classOrInterface == JSElementBase.ClassOrInterface.INTERFACE;
          sink.occurrence(JSClassIndex.KEY, JSClassIndex.getNameToIndex(elementName, isInterface));
        }
        if (element.isNamespaceExplicitlyDeclared()) {
          final JSQualifiedName namespace = element.getNamespace();
          // A declared namespace with no qualified name is indexed under the empty string.
          final String ns = namespace != null ? namespace.getQualifiedName() : "";
          if (indexedNamespaces == null) {
            indexedNamespaces = new THashSet<String>();
          }
          // The set lazily suppresses duplicate namespace occurrences within this one stub.
          if (indexedNamespaces.add(ns)) {
            sink.occurrence(JSNamespaceMembersIndex.KEY, ns);
          }
        }
        final String qName = element.getQualifiedName();
        sink.occurrence(JSSymbolQualifiedNamesIndex.KEY, qName);
      }
    }

    final Collection<Pair<String, String>> typedefs = data.getTypedefs();
    if (typedefs != null) {
      for (Pair<String, String> typedef : typedefs) {
        sink.occurrence(JSTypedefIndex.KEY, typedef.first);
      }
    }
    final Collection<Pair<String, String>> baseTypes = data.getBaseTypes();
    if (baseTypes != null) {
      // Given pairs (A,B) and (C,B), the base-types index gets A and C, and the subclass index
      // gets B once.
      final THashSet<String> addedBaseTypes = new THashSet<String>();
      final THashSet<String> addedSubclasses = new THashSet<String>();
      for (Pair<String, String> baseType : baseTypes) {
        if (addedBaseTypes.add(baseType.first)) {
          sink.occurrence(JSBaseTypesIndex.KEY, baseType.first);
        }
        if (addedSubclasses.add(baseType.second)) {
          sink.occurrence(JSSubclassIndex.KEY, baseType.second);
        }
      }
    }
  }

  /**
   * Asks each registered framework handler in turn and stops at the first one that returns true.
   * Returns false if none does, and the sink may be null.
   */
  public static boolean indexImplicitElement(@NotNull JSImplicitElement element, @Nullable final IndexSink sink) {
    for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getIndexingHandlers()) {
      if (handler.indexImplicitElement(element, sink)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void addImplicitElement(@NotNull JSImplicitElement element) {
    // Creates the list lazily, so data that never gets elements keeps a null collection.
    if (myElements == null) { myElements = new SmartList<JSImplicitElement>();
    }
    myElements.add(element);
  }

  public void addImplicitElements(@NotNull Collection<JSImplicitElement> elements) {
    if (myElements == null) { myElements = new SmartList<JSImplicitElement>();
    }
    myElements.addAll(elements);
  }

  @Override
  @Nullable
  public Collection<JSImplicitElement> getImplicitElements() {
    return myElements;
  }

  /**
   * Replaces the collection outright, and null clears it. Later adds go into the given collection.
   */
  public void setImplicitElements(@Nullable Collection<JSImplicitElement> elements) {
    myElements = elements;
  }

  @Override
  public void addAccessorsFromObjectLiteral(@NotNull JSObjectLiteralExpression objectLiteral) {
    JSSymbolUtil.forEachIdentifierProperty(objectLiteral, new JSSymbolUtil.PropertyProcessor() {
      @Override
      public void process(final String titleCasedPropName, final JSProperty property) {
        JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(JSSymbolUtil.suggestGetterName(titleCasedPropName), property).setProperties(JSImplicitElement.Property.GetFunction);
        addImplicitElement(new JSImplicitElementImpl(builder));

        builder = new JSImplicitElementImpl.Builder(JSSymbolUtil.suggestSetterName(titleCasedPropName), property).setProperties(JSImplicitElement.Property.SetFunction);
        addImplicitElement(new JSImplicitElementImpl(builder));

      }
    });
  }

  @Override
  @Nullable
  public Collection<Pair<String, String>> getTypedefs() {
    return myTypedefs;
  }

  @Override
  public void addTypedef(String name, String type) {
    if (myTypedefs == null) {
      myTypedefs = new SmartList<Pair<String, String>>();
    }
    // Duplicates are kept; each call adds another pair.
    myTypedefs.add(Pair.create(name, type));
  }

  @Override
  @Nullable
  public Collection<Pair<String, String>> getBaseTypes() {
    return myBaseTypes;
  }

  @Override
  public void addBaseType(@NotNull String qualifiedName, @NotNull String baseType) {
    if (myBaseTypes == null) { myBaseTypes = new SmartList<Pair<String, String>>();
    }
    // First is the declaring name and second the base type. index relies on this order to pick the
    // base-types and subclass keys.
    myBaseTypes.add(Pair.create(qualifiedName, baseType));
  }

  @Override
  public boolean isClassExplicitly() {
    return myIsClassExplicitly;
  }

  @Override
  public void setIsClassExplicitly() {
    myIsClassExplicitly = true;
  }

  @Override
  public boolean isInterfaceExplicitly() {
    return myIsInterfaceExplicitly;
  }

  @Override
  public void setIsInterfaceExplicitly() {
    myIsInterfaceExplicitly = true;
  }

  @Override
  @Nullable
  public Map<String, String> getUserStrings() {
    return myUserStrings;
  }

  @Override
  public void putUserString(@NotNull String key, @NotNull String value) {
    // The key is recorded in the static registry before it is stored.
    ourUserStringKeysRegisty.checkRegistered(key);

    if (myUserStrings == null) {
      // Starts at capacity one. A repeated key overwrites its earlier value.
      myUserStrings = new THashMap<String, String>(1);
    }
    myUserStrings.put(key, value);
  }

  @Override
  public boolean isEmpty() {
    boolean hasImplicitElements = getImplicitElements() != null && !getImplicitElements().isEmpty();
    boolean hasTypedefs = getTypedefs() != null && !getTypedefs().isEmpty();
    boolean hasBaseTypes = getBaseTypes() != null && !getBaseTypes().isEmpty();
    boolean hasUserStrings = getUserStrings() != null && !getUserStrings().isEmpty();
    return !hasImplicitElements && !hasTypedefs && !hasBaseTypes && !hasUserStrings && !isClassExplicitly() && !isInterfaceExplicitly();
  }
}
