/*
 * Builds, stores and indexes stubs for named JavaScript elements that have a namespace. There are
 * three ways to fill the namespace and the packed flags: from a PSI element, from a name and
 * qualified-name string, or by reading a stub input stream. serialize writes the namespace after
 * the parent's data, which is the order the stream constructor reads it back. index feeds the
 * name, qualified-name, member, namespace-member and class indexes, based on the flags and two
 * overridable hooks. The accessors read their values back out of the flags.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.EnumStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.stubs.JSClassIndex;
import com.intellij.lang.javascript.psi.stubs.JSMembersIndex;
import com.intellij.lang.javascript.psi.stubs.JSNameIndex;
import com.intellij.lang.javascript.psi.stubs.JSNamespaceMembersIndex;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedElementIndex;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedStub;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.types.JSPackageStatementElementType;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSQualifiedObjectStubBase<T extends JSQualifiedNamedElement> extends JSNamedObjectStubBase<T> implements JSQualifiedStub<T> {
  private final static BooleanStructureElement NAMESPACE_EXPLICITLY_DECLARED_FLAG = new BooleanStructureElement();
  private final static BooleanStructureElement DEPRECATED_FLAG = new BooleanStructureElement();
  private final static EnumStructureElement<JSAttributeList.AccessType> ACCESS_TYPE_FLAG
          = new EnumStructureElement<JSAttributeList.AccessType>(JSAttributeList.AccessType.class);
  private final static EnumStructureElement<JSContext> CONTEXT_FLAG = new EnumStructureElement<JSContext>(JSContext.class);
  private final static BooleanStructureElement IS_CLASS_FLAG = new BooleanStructureElement();
  private final static BooleanStructureElement IS_INTERFACE_FLAG = new BooleanStructureElement();

  /**
   * Adds this class's six flag elements after the parent's flag layout. getFlagsStructure returns
   * this combined layout, so readFlag and writeFlag can find these elements.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(
          JSNamedObjectStubBase.FLAGS_STRUCTURE,
          NAMESPACE_EXPLICITLY_DECLARED_FLAG,
          DEPRECATED_FLAG,
          ACCESS_TYPE_FLAG,
          CONTEXT_FLAG,
          IS_CLASS_FLAG,
          IS_INTERFACE_FLAG
  );

  /**
   * Null when the element has no namespace; getQualifiedName then returns just the bare name.
   */
  @Nullable
  protected final JSQualifiedName myNamespace;

  /**
   * Copies the namespace and each flag from the PSI element. The class and interface flags both
   * come from one classification, so at most one of them is set.
   */
  protected JSQualifiedObjectStubBase(final T clazz,
                                      final StubElement parent,
                                      final @NotNull JSStubElementType<?, T> elementType) {
    super(clazz, parent, elementType);
    myNamespace = clazz.getNamespace();
    writeFlag(NAMESPACE_EXPLICITLY_DECLARED_FLAG, clazz.isNamespaceExplicitlyDeclared());
    writeFlag(ACCESS_TYPE_FLAG, clazz.getAccessType());
    writeFlag(DEPRECATED_FLAG, clazz.isDeprecated());
    writeFlag(CONTEXT_FLAG, clazz.getJSContext());

    final JSClassIndex.ClassOrInterface classOrInterface = isClassOrInterface(clazz);
    writeFlag(IS_CLASS_FLAG, classOrInterface == JSClassIndex.ClassOrInterface.CLASS);
    writeFlag(IS_INTERFACE_FLAG, classOrInterface == JSClassIndex.ClassOrInterface.INTERFACE);
  }

  /**
   * Takes the namespace from the parent of the parsed qName, or null when qName is null.
   * ACCESS_TYPE_FLAG is written twice, and the later write with accessType is the value that is
   * kept.
   */
  protected JSQualifiedObjectStubBase(final String name, final String qName, final StubElement parent, @NotNull JSContext jsContext,
                                      @NotNull JSAttributeList.AccessType accessType, @NotNull IStubElementType elementType) {
    super(name, parent, elementType);
    final JSQualifiedName qualifiedName = qName != null ? JSQualifiedNameImpl.fromQualifiedName(qName) : null;
    myNamespace = qualifiedName != null ? qualifiedName.getParent(): null;

    writeFlag(NAMESPACE_EXPLICITLY_DECLARED_FLAG, true);
    writeFlag(ACCESS_TYPE_FLAG, JSAttributeList.AccessType.PACKAGE_LOCAL);
    writeFlag(DEPRECATED_FLAG, false);
    writeFlag(CONTEXT_FLAG, jsContext);
    writeFlag(ACCESS_TYPE_FLAG, accessType);
  }

  /**
   * The namespace must be read after the parent's fields, matching the order serialize writes
   * them; otherwise the stream goes out of step.
   */
  protected JSQualifiedObjectStubBase(final StubInputStream dataStream,
                                      final StubElement parentStub,
                                      final @NotNull IStubElementType elementType) throws IOException {
    super(dataStream, parentStub, elementType);

    myNamespace = JSQualifiedNameImpl.deserialize(dataStream);
  }

  /**
   * Each index entry is added only when name (or fqn) is non-null. The member and qualified-name
   * entries also depend on the subclass hooks.
   */
  public void index(final IndexSink sink) {
    super.index(sink);
    final String name = getName();
    final String fqn = getQualifiedName();
    if (name != null && doIndexName()) {
      final Language language = StubTreeUtil.getJSLanguage(this);
      // Adds the name to the name index only for ECMA_SCRIPT_L4, or for a language that is neither
      // plain JavaScript nor a JS dialect.
      if (language == JavaScriptSupportLoader.ECMA_SCRIPT_L4 ||
          !(language == JavascriptLanguage.INSTANCE || language instanceof JSLanguageDialect)
      ) {
        sink.occurrence(JSNameIndex.KEY, name);
      }
    }
    if (fqn != null && doIndexQualifiedName(name, fqn)) {
      // The key is the hash of the full qualified string, so a lookup must hash exactly the same
      // text, for example "a.b.C".
      sink.occurrence(JSQualifiedElementIndex.KEY, fqn.hashCode());
    }
    if (name != null  && doIndexMember()) {
      sink.occurrence(JSMembersIndex.KEY, name);
    }
    // Uses IS_SYMBOL_FLAG, which is defined in the parent class. A symbol with no namespace is
    // only indexed if its namespace was declared explicitly.
    if (name != null && readFlag(IS_SYMBOL_FLAG)) {
      JSQualifiedName namespace = getNamespace();
      if (namespace != null || isNamespaceExplicitlyDeclared()) {
        // An explicitly declared top-level namespace is indexed under the empty string.
        final String ns = namespace != null ? namespace.getQualifiedName() : "";
        sink.occurrence(JSNamespaceMembersIndex.KEY, ns);
      }
    }

    if (name != null && (readFlag(IS_CLASS_FLAG) || readFlag(IS_INTERFACE_FLAG))) {
      // The key comes from JSClassIndex.getNameToIndex, which is given the name and whether the
      // element is an interface.
      sink.occurrence(JSClassIndex.KEY, JSClassIndex.getNameToIndex(name, readFlag(IS_INTERFACE_FLAG)));
    }
  }

  /**
   * Default hooks: member indexing is off and qualified-name indexing is always on. Subclasses
   * override these to narrow or widen what gets indexed.
   */
  protected boolean doIndexMember() { return false; }

  protected boolean doIndexQualifiedName(String name, String fqn) {
    return true;
  }

  /**
   * Classification is passed to JSDocumentationUtils; subclasses may override it, and it runs
   * during PSI-based construction.
   */
  @NotNull
  protected JSClassIndex.ClassOrInterface isClassOrInterface(final T element) {
    final JSClassIndex.ClassOrInterface classOrInterface = JSDocumentationUtils.isClassOrInterface(element);
    return classOrInterface;
  }

  /**
   * The namespace is written after the parent's data, and the stream constructor reads it back in
   * that same order.
   */
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    JSQualifiedNameImpl.serialize(myNamespace, dataStream);
  }

  @Nullable
  public JSQualifiedName getNamespace() {
    return myNamespace;
  }

  public boolean isNamespaceExplicitlyDeclared() {
    return readFlag(NAMESPACE_EXPLICITLY_DECLARED_FLAG);
  }

  /**
   * Joins the namespace and the name with a dot. For example, namespace "a.b" and name "C" give
   * "a.b.C", and a null namespace gives "C". Returns null when there is no name.
   */
  public String getQualifiedName() {
    if (myName == null) return null;
    final String name = myName.getString();
    if (name == null) return null;

    final String prefix = myNamespace != null ? myNamespace.getQualifiedName() + "." : "";
    return prefix + name;
  }

  /**
   * Returns true when the parent stub is a package statement or has a null stub type. Returns
   * false for a stub with no parent.
   */
  public static boolean isUnderPackageOrUnderFile(final StubElement stub) {
    final StubElement parentStub = stub.getParentStub();
    if (parentStub == null) return false;
    final IStubElementType stubType = parentStub.getStubType();
    if (stubType instanceof JSPackageStatementElementType || stubType == null) {
      return true;
    }

    return false;
  }

  /**
   * The access type is stored only in the flags; it is never kept in a separate field.
   */
  @NotNull
  public JSAttributeList.AccessType getAccessType() {
    JSAttributeList.AccessType accessType = readFlag(ACCESS_TYPE_FLAG);
    return accessType;
  }

  public boolean isDeprecated() {
    return readFlag(DEPRECATED_FLAG);
  }

  @NotNull
  public JSContext getJSContext() {
    JSContext jsContext = readFlag(CONTEXT_FLAG);
    return jsContext;
  }

  /**
   * Returns the combined layout that includes both the parent's flags and this class's flags.
   */
  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    FlagsStructure flagsStructure = FLAGS_STRUCTURE;
    return flagsStructure;
  }
}
