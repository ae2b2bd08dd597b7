/*
 * Stores, serializes and indexes the data shared by JavaScript stubs for named elements that live
 * in a namespace. The three constructors fill the namespace and a set of flags from three sources:
 * a PSI element, explicit values, or a stub stream. Boolean and enum properties sit in a flags
 * structure layered on the one from JSNamedObjectStubBase. The namespace is kept as a field and
 * written only when HAS_NAMESPACE_FLAG is set. index feeds name, qualified-name, namespace-member,
 * symbol and class indexes, and subclasses choose through doIndexName and doIndexQualifiedName
 * whether the first two apply.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.EnumStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.stubs.JSClassIndex;
import com.intellij.lang.javascript.psi.stubs.JSNameIndex;
import com.intellij.lang.javascript.psi.stubs.JSNamespaceMembersIndex;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedElementIndex;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedStub;
import com.intellij.lang.javascript.psi.stubs.JSSymbolQualifiedNamesIndex;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSQualifiedObjectStubBase<T extends JSQualifiedNamedElement> extends JSNamedObjectStubBase<T> implements JSQualifiedStub<T> {
  private static final BooleanStructureElement NAMESPACE_EXPLICITLY_DECLARED_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement DEPRECATED_FLAG = new BooleanStructureElement();
  private static final EnumStructureElement<JSAttributeList.AccessType> ACCESS_TYPE_FLAG = new EnumStructureElement<JSAttributeList.AccessType>(JSAttributeList.AccessType.class);
  private static final EnumStructureElement<JSContext> CONTEXT_FLAG = new EnumStructureElement<JSContext>(JSContext.class);
  private static final BooleanStructureElement IS_CLASS_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement IS_INTERFACE_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_NAMESPACE_FLAG = new BooleanStructureElement();
  /**
   * Appends the seven flags declared above to the inherited structure; subclasses build their own
   * structure on top of this one and return it from getFlagsStructure.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(
    JSNamedObjectStubBase.FLAGS_STRUCTURE,
    NAMESPACE_EXPLICITLY_DECLARED_FLAG,
    DEPRECATED_FLAG,
    ACCESS_TYPE_FLAG,
    CONTEXT_FLAG,
    IS_CLASS_FLAG,
    IS_INTERFACE_FLAG,
    HAS_NAMESPACE_FLAG
  );
  /**
   * Namespace of the element, null when it has none; getQualifiedName joins it with the simple
   * name, and HAS_NAMESPACE_FLAG mirrors whether it is present.
   */
  @Nullable protected final JSQualifiedName myNamespace;

  protected JSQualifiedObjectStubBase(T qualifiedObject, final StubElement parent, @NotNull final IElementType elementType) {
    super(qualifiedObject, parent, elementType);
    myNamespace = qualifiedObject.getNamespace();
    writeFlag(NAMESPACE_EXPLICITLY_DECLARED_FLAG, qualifiedObject.isNamespaceExplicitlyDeclared());
    writeFlag(ACCESS_TYPE_FLAG, qualifiedObject.getAccessType());
    writeFlag(DEPRECATED_FLAG, qualifiedObject.isDeprecated());
    writeFlag(CONTEXT_FLAG, qualifiedObject.getJSContext());
    // The two booleans encode this three-state result, and at most one of them is set here because
    // the value is compared against two distinct constants.
    JSElementBase.ClassOrInterface classOrInterface = qualifiedObject.isClassOrInterface();
    writeFlag(IS_CLASS_FLAG, classOrInterface == JSElementBase.ClassOrInterface.CLASS);
    writeFlag(IS_INTERFACE_FLAG, classOrInterface == JSElementBase.ClassOrInterface.INTERFACE);
    // Must agree with myNamespace, because serialize and the stream constructor use this flag to
    // decide whether namespace data is in the stream.
    writeFlag(HAS_NAMESPACE_FLAG, myNamespace != null);
  }

  protected JSQualifiedObjectStubBase(final String name, final String qName, final StubElement parent, @NotNull final JSContext jsContext, @NotNull final JSAttributeList.AccessType accessType,
                                      @NotNull final IElementType elementType)
  {
    super(name, parent, elementType);
    // The namespace is the parent of the parsed qualified name, so qName "a.b.C" gives namespace
    // "a.b"; a null qName leaves no namespace.
    final JSQualifiedName qualifiedName = qName != null ? JSQualifiedNameImpl.fromQualifiedName(qName) : null;
    myNamespace = qualifiedName != null ? qualifiedName.getParent() : null;
    writeFlag(NAMESPACE_EXPLICITLY_DECLARED_FLAG, true);
    writeFlag(ACCESS_TYPE_FLAG, JSAttributeList.AccessType.PACKAGE_LOCAL);// todo: why package local?
    writeFlag(DEPRECATED_FLAG, false);
    writeFlag(CONTEXT_FLAG, jsContext);
    writeFlag(ACCESS_TYPE_FLAG, accessType);
    writeFlag(HAS_NAMESPACE_FLAG, myNamespace != null);
  }

  protected JSQualifiedObjectStubBase(final StubInputStream dataStream, final StubElement parentStub, @NotNull final IElementType elementType) throws IOException {
    super(dataStream, parentStub, elementType);
    // Reads the namespace right after the inherited data, in the same order serialize writes it;
    // the flags restored by the super constructor decide whether there is anything to read.
    myNamespace = readFlag(HAS_NAMESPACE_FLAG).booleanValue() ? JSQualifiedNameImpl.deserialize(dataStream) : null;
  }

  @Override
  public void index(final IndexSink sink) {
    super.index(sink);

    final String name = getName();
    final String fqn = getQualifiedName();
    if (name != null && doIndexName()) {
      final Language language = StubTreeUtil.getJSLanguage(this);
      // The plain name index is fed only for ECMAScript L4, or for languages that are neither the
      // base JavaScript language nor one of its dialects.
      if (language == JavaScriptSupportLoader.ECMA_SCRIPT_L4 || (language != JavascriptLanguage.INSTANCE && !(language instanceof JSLanguageDialect))) {
        sink.occurrence(JSNameIndex.KEY, name);
      }
    }
    if (fqn != null && doIndexQualifiedName()) {
      // Only the hash code of the qualified name is stored as the key, so lookups must hash the
      // same string and can match several elements that share a hash.
      sink.occurrence(JSQualifiedElementIndex.KEY, fqn.hashCode());
    }
    if (name != null && readFlag(IS_SYMBOL_FLAG)) {
      final JSQualifiedName namespace = getNamespace();
      // An element with no namespace is listed under the empty namespace string, but only when its
      // namespace was explicitly declared.
      if (namespace != null || isNamespaceExplicitlyDeclared()) {
        String ns = namespace != null ? namespace.getQualifiedName() : "";
        sink.occurrence(JSNamespaceMembersIndex.KEY, ns);
      }

      assert fqn != null : getClass();
      sink.occurrence(JSSymbolQualifiedNamesIndex.KEY, fqn);
    }

    if (name != null && (readFlag(IS_CLASS_FLAG) || readFlag(IS_INTERFACE_FLAG))) {
      // Classes and interfaces share one index, with the key computed from the name and the
      // interface flag.
      sink.occurrence(JSClassIndex.KEY, JSClassIndex.getNameToIndex(name, readFlag(IS_INTERFACE_FLAG)));
    }
  }

  /**
   * Default hook that turns off plain name indexing; a subclass returning true still has to pass
   * the language check in index.
   */
  protected boolean doIndexName() {
    return false;
  }

  protected boolean doIndexQualifiedName() {
    // Passes the namespace text and the simple name to the overload, so namespace "a.b" and name
    // "C" give ("a.b", "C"); without a namespace the package argument is null.
    return doIndexQualifiedName(myNamespace != null ? myNamespace.getQualifiedName() : null, getName());
  }

  protected boolean doIndexQualifiedName(final String packageName, final String name) {
    return false;
  }

  @NotNull
  public JSElementBase.ClassOrInterface isClassOrInterface() {
    // The interface flag is checked first, so it wins if both flags read true; when neither is set
    // the result is NONE.
    return
      readFlag(IS_INTERFACE_FLAG) ? JSElementBase.ClassOrInterface.INTERFACE
        : (readFlag(IS_CLASS_FLAG) ? JSElementBase.ClassOrInterface.CLASS : JSElementBase.ClassOrInterface.NONE);
  }

  @Override
  public void serialize(StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    // The namespace follows the inherited data and is left out when absent; the stream constructor
    // reads it back under the same flag.
    if (readFlag(HAS_NAMESPACE_FLAG).booleanValue()) {
      JSQualifiedNameImpl.serialize(myNamespace, dataStream);
    }
  }

  @Override
  @Nullable
  public JSQualifiedName getNamespace() {
    return myNamespace;
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    return readFlag(NAMESPACE_EXPLICITLY_DECLARED_FLAG).booleanValue();
  }

  @Override
  public String getQualifiedName() {
    if (myName == null) return null;
    final String name = myName.getString();
    if (name == null) return null;
    // For namespace "a.b" and name "C" the result is "a.b.C"; without a namespace it is just "C".
    String prefix = myNamespace == null ? "" : myNamespace.getQualifiedName() + ".";
    return prefix + name;
  }
  /**
   * True when the parent stub is a package statement or has no stub type; a stub without a parent
   * gives false.
   */
  protected static boolean isUnderPackageOrUnderFile(final StubElement stub) {
    final StubElement parentStub = stub.getParentStub();
    if (parentStub == null) return false;
    com.intellij.psi.tree.IElementType stubType = parentStub.getStubType();
    if (stubType == JSStubElementTypes.PACKAGE_STATEMENT || stubType == null) {
      return true;
    }
    return false;
  }

  @NotNull
  public JSAttributeList.AccessType getAccessType() {
    final JSAttributeList.AccessType accessType = readFlag(ACCESS_TYPE_FLAG);
    return accessType;
  }

  public boolean isDeprecated() {
    return readFlag(DEPRECATED_FLAG).booleanValue();
  }

  @NotNull
  public JSContext getJSContext() {
    final JSContext jsContext = readFlag(CONTEXT_FLAG);
    return jsContext;
  }

  /**
   * Overrides the inherited structure so the flags declared here can be read and written;
   * subclasses that add flags override it again.
   */
  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }
}
