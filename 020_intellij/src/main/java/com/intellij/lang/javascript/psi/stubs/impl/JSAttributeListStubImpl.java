/*
 * Stub for an attribute list. It stores the access type, the set of modifiers and whether a
 * conditional-compile reference exists as flags, and the namespace and resolved namespace as
 * string refs. There are three constructors: one from a PSI element, one from a stub stream, and
 * one from explicit values that always uses the ATTRIBUTE_LIST element type. serialize writes the
 * base data and then the two strings, in the order the stream constructor reads them back. The
 * getters read the flags or turn the refs back into strings. index adds nothing.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.EnumSetStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.index.flags.NullableEnumStructureElement;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSAttributeListImpl;
import com.intellij.lang.javascript.psi.stubs.JSAttributeListStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.SmartList;
import com.intellij.util.io.StringRef;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSAttributeListStubImpl extends JSStubBase<JSAttributeList> implements JSAttributeListStub {
  /**
   * Uses a nullable enum element, so an attribute list with no explicit access type can still be
   * stored.
   */
  private static final NullableEnumStructureElement<JSAttributeList.AccessType> ACCESS_TYPE_FLAG =
    new NullableEnumStructureElement<JSAttributeList.AccessType>(JSAttributeList.AccessType.class);
  private static final EnumSetStructureElement<JSAttributeList.ModifierType> MODIFIER_TYPES_FLAG =
    new EnumSetStructureElement<JSAttributeList.ModifierType>(JSAttributeList.ModifierType.class);
  private static final BooleanStructureElement HAS_CONDITIONAL_PROPERTY_FLAG = new BooleanStructureElement();
  /**
   * Built from these three elements alone, with no base structure in front of them.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE =
    new FlagsStructure(ACCESS_TYPE_FLAG,
                       MODIFIER_TYPES_FLAG,
                       HAS_CONDITIONAL_PROPERTY_FLAG);

  private final StringRef myNamespace;
  private final StringRef myResolvedNamespace;

  /**
   * Asks the element about each ModifierType in turn and collects the ones it has, so the stored
   * set holds exactly the modifiers hasModifier reported.
   */
  public JSAttributeListStubImpl(final JSAttributeList clazz,
                                 final StubElement parent,
                                 @NotNull IStubElementType elementType) {
    super(clazz, parent, elementType);
    List<JSAttributeList.ModifierType> modifiers = new SmartList<JSAttributeList.ModifierType>();
    for (JSAttributeList.ModifierType t : JSAttributeList.ModifierType.values()) {
      if (clazz.hasModifier(t)) modifiers.add(t);
    }
    // EnumSet.copyOf throws on an empty collection, so a list with no modifiers takes the noneOf
    // branch.
    final EnumSet<JSAttributeList.ModifierType> modifierTypes = modifiers.isEmpty()
                                                                ? EnumSet.noneOf(JSAttributeList.ModifierType.class)
                                                                : EnumSet.copyOf(modifiers);
    writeFlag(MODIFIER_TYPES_FLAG, modifierTypes);
    writeFlag(ACCESS_TYPE_FLAG, clazz.getExplicitAccessType());
    writeFlag(HAS_CONDITIONAL_PROPERTY_FLAG, clazz.getConditionalCompileVariableReference() != null);
    myNamespace = StringRef.fromString(clazz.getNamespace());
    // The resolved namespace is not read from the element; every stub built from PSI stores this
    // same fixed string literal.
    myResolvedNamespace = StringRef.fromString("-\"-");
  }

  /**
   * Reads the two names after the base data, in the order serialize writes them: namespace first,
   * then resolved namespace.
   */
  public JSAttributeListStubImpl(final StubInputStream dataStream,
                                 StubElement parentStub,
                                 @NotNull IStubElementType elementType) throws IOException {
    super(dataStream, parentStub, elementType);
    myNamespace = dataStream.readName();
    myResolvedNamespace = dataStream.readName();
  }

  /**
   * Builds a stub directly from given values rather than from PSI or a stream. The caller supplies
   * both namespace strings.
   */
  public JSAttributeListStubImpl(final StubElement parentStub,
                                 String namespace,
                                 String resolvedNamespace,
                                 JSAttributeList.AccessType accessType,
                                 JSAttributeList.ModifierType... modifiers) {
    super(parentStub, JSStubElementTypes.ATTRIBUTE_LIST);
    writeFlag(ACCESS_TYPE_FLAG, accessType);
    // An empty varargs array has length 0 and takes the noneOf branch, because copyOf would throw
    // on an empty list.
    final EnumSet<JSAttributeList.ModifierType> modifierTypes = modifiers.length > 0
                                                                ? EnumSet.copyOf(Arrays.asList(modifiers))
                                                                : EnumSet.noneOf(JSAttributeList.ModifierType.class);
    writeFlag(MODIFIER_TYPES_FLAG, modifierTypes);
    myNamespace = StringRef.fromString(namespace);
    myResolvedNamespace = StringRef.fromString(resolvedNamespace);
  }

  public JSAttributeList createPsi() {
    return new JSAttributeListImpl(this);
  }

  /**
   * Attribute lists add no index entries.
   */
  public void index(IndexSink sink) {
  }

  public void serialize(StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    writeString(myNamespace, dataStream);
    writeString(myResolvedNamespace, dataStream);
  }

  @Override
  public JSAttributeList.AccessType getExplicitAccessType() {
    return readFlag(ACCESS_TYPE_FLAG);
  }

  @Override
  public boolean hasModifier(JSAttributeList.ModifierType modifier) {
    // Reads back the whole stored set and tests membership. When the set was stored empty, this
    // returns false for every modifier.
    final EnumSet<JSAttributeList.ModifierType> modifierTypes = readFlag(MODIFIER_TYPES_FLAG);
    return modifierTypes.contains(modifier);
  }

  @Override
  public String getNamespace() {
    return StringRef.toString(myNamespace);
  }

  @Override
  public String getResolvedNamespace() {
    return StringRef.toString(myResolvedNamespace);
  }

  @Override
  public boolean hasConditionalCompilerVariable() {
    return readFlag(HAS_CONDITIONAL_PROPERTY_FLAG);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }
}
