/*
 * Stub for an attribute list. The access type, modifier set, conditional-compile presence and
 * private-sharp presence are packed into flag elements, while the namespace and resolved namespace
 * are written as name strings after the base stub data. It can be built from the PSI, from a stub
 * stream, or from explicit values. The stream constructor reads the two strings in the same order
 * that serialize writes them. index records nothing.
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
import com.intellij.lang.javascript.types.JSAttributeListElementType;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

public class JSAttributeListStubImpl extends JSStubBase<JSAttributeList> implements JSAttributeListStub {
  /**
   * Nullable enum flag, so a list with no explicit access type is stored as null.
   */
  private static final NullableEnumStructureElement<JSAttributeList.AccessType> ACCESS_TYPE_FLAG =
    new NullableEnumStructureElement<>(JSAttributeList.AccessType.class);
  private static final EnumSetStructureElement<JSAttributeList.ModifierType> MODIFIER_TYPES_FLAG =
    new EnumSetStructureElement<>(JSAttributeList.ModifierType.class);
  private static final BooleanStructureElement HAS_CONDITIONAL_PROPERTY_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_PRIVATE_SHARP = new BooleanStructureElement();
  /**
   * The four flag elements that writeFlag and readFlag address in this stub.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE =
    new FlagsStructure(ACCESS_TYPE_FLAG, MODIFIER_TYPES_FLAG, HAS_CONDITIONAL_PROPERTY_FLAG, HAS_PRIVATE_SHARP);

  private final String myNamespace;
  private final String myResolvedNamespace;

  public JSAttributeListStubImpl(JSAttributeList clazz, StubElement parent, @NotNull IStubElementType elementType) {
    super(clazz, parent, elementType);

    // Tests every ModifierType value against the PSI and keeps those it reports, so the stored set
    // covers all modifiers present.
    EnumSet<JSAttributeList.ModifierType> set = EnumSet.noneOf(JSAttributeList.ModifierType.class);
    for (JSAttributeList.ModifierType type : JSAttributeList.ModifierType.values()) {
      if (clazz.hasModifier(type)) {
        set.add(type);
      }
    }
    writeFlag(MODIFIER_TYPES_FLAG, set);
    writeFlag(ACCESS_TYPE_FLAG, clazz.getExplicitAccessType());
    // Stores only whether a conditional-compile variable reference exists, not the reference
    // itself.
    writeFlag(HAS_CONDITIONAL_PROPERTY_FLAG, clazz.getConditionalCompileVariableReference() != null);
    writeFlag(HAS_PRIVATE_SHARP, clazz.hasPrivateSharp());
    myNamespace = clazz.getNamespace_2();
    // A fixed string constant instead of a value taken from the PSI; it is serialized and read
    // back unchanged.
    myResolvedNamespace = "-\"-";
  }

  public JSAttributeListStubImpl(final StubInputStream dataStream, final StubElement parentStub, @NotNull IStubElementType elementType)
    throws IOException {
    super(dataStream, parentStub, elementType);
    // The namespace is read first and the resolved namespace second, matching the write order in
    // serialize.
    myNamespace = dataStream.readNameString();
    myResolvedNamespace = dataStream.readNameString();
  }

  /**
   * Builds a stub from explicit values without PSI; only the access type and modifier flags are
   * written here.
   */
  protected JSAttributeListStubImpl(StubElement parentStub,
                                    String namespace,
                                    String resolvedNamespace,
                                    JSAttributeList.AccessType accessType,
                                    JSAttributeListElementType type,
                                    JSAttributeList.ModifierType... types) {
    super(parentStub, type);
    writeFlag(ACCESS_TYPE_FLAG, accessType);
    // EnumSet.copyOf on a collection throws when the collection is empty, so no modifiers gives
    // noneOf instead; duplicate modifiers collapse into one entry.
    EnumSet<JSAttributeList.ModifierType> set = types.length > 0 ? EnumSet.copyOf(Arrays.asList(types)) : EnumSet.noneOf(JSAttributeList.ModifierType.class);
    writeFlag(MODIFIER_TYPES_FLAG, set);
    myNamespace = namespace;
    myResolvedNamespace = resolvedNamespace;
  }

  @Override
  public JSAttributeList createPsi() {
    // Always uses the ATTRIBUTE_LIST element type, whatever element type the stub was built with.
    return new JSAttributeListImpl(this, JSStubElementTypes.ATTRIBUTE_LIST);
  }

  public void index(final IndexSink sink) {
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);

    dataStream.writeName(myNamespace);
    dataStream.writeName(myResolvedNamespace);
  }

  @Override
  public JSAttributeList.AccessType getExplicitAccessType() {
    return readFlag(ACCESS_TYPE_FLAG);
  }

  @Override
  public boolean hasModifier(final JSAttributeList.ModifierType modifier) {
    // The modifier flag decodes to an EnumSet, so this is a set membership test.
    return readFlag(MODIFIER_TYPES_FLAG).contains(modifier);
  }

  @Override
  public String getNamespace_2() {
    return myNamespace;
  }

  @Override
  public String getResolvedNamespace() {
    return myResolvedNamespace;
  }

  @Override
  public boolean hasConditionalCompilerVariable() {
    return readFlag(HAS_CONDITIONAL_PROPERTY_FLAG);
  }

  @Override
  public boolean hasPrivateSharp() {
    return readFlag(HAS_PRIVATE_SHARP);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }
}
