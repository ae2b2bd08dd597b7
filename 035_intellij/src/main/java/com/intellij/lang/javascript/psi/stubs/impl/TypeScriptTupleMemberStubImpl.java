/*
 * Stub for a TypeScript tuple member that keeps the spread and optional markers as boolean flags
 * and the member's name as a separate string. The first constructor writes the flags from the PSI,
 * and the getters read them back through readFlag. The name is written by serialize after the base
 * data and read by the stream constructor at the same position.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTupleMember;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTupleMemberImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTupleMemberStub;
import com.intellij.lang.typescript.TypeScriptStubElementTypes;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTupleMemberStubImpl extends JSStubBase<TypeScriptTupleMember> implements TypeScriptTupleMemberStub {

  protected static final BooleanStructureElement IS_SPREAD = new BooleanStructureElement();
  protected static final BooleanStructureElement IS_OPTIONAL = new BooleanStructureElement();

  /**
   * Both boolean markers share this structure, which getFlagsStructure returns to the base.
   */
  private static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(
    IS_SPREAD,
    IS_OPTIONAL
  );

  protected final String myName;

  public TypeScriptTupleMemberStubImpl(@NotNull TypeScriptTupleMember psi, @NotNull StubElement parent) {
    super(psi, parent, TypeScriptStubElementTypes.TUPLE_MEMBER_ELEMENT);
    writeFlag(IS_SPREAD, psi.isSpread());
    writeFlag(IS_OPTIONAL, psi.isOptional());
    // The stub's getter is declared nullable, so callers must allow for a missing name.
    myName = psi.getTupleMemberName();
  }

  public TypeScriptTupleMemberStubImpl(@NotNull StubInputStream dataStream, @NotNull StubElement parentStub) throws IOException {
    super(dataStream, parentStub, TypeScriptStubElementTypes.TUPLE_MEMBER_ELEMENT);
    // Read immediately after the base data, mirroring serialize, which writes the name right after
    // super.serialize; changing one order without the other would misread the stream.
    myName = dataStream.readNameString();
  }

  @Override
  public TypeScriptTupleMember createPsi() {
    return new TypeScriptTupleMemberImpl(this, TypeScriptStubElementTypes.TUPLE_MEMBER_ELEMENT);
  }

  /**
   * Tuple members add nothing to any index.
   */
  public void index(IndexSink sink) {
  }

  @Override
  public void serialize(StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    dataStream.writeName(myName);
  }

  @Override
  public boolean isSpread() {
    return readFlag(IS_SPREAD);
  }

  @Override
  public boolean isOptional() {
    return readFlag(IS_OPTIONAL);
  }

  @Nullable
  @Override
  public String getTupleMemberName() {
    return myName;
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }
}
