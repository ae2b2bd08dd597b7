/*
 * Holds the indexed data for a TypeScript function and adds two boolean flags, overload
 * declaration and generator, to the inherited function flag layout. The PSI constructor reads both
 * values from the live function and writes them. The stream constructor writes no flags itself, so
 * its values come from whatever the superclass constructor restores. createPsi rebuilds a
 * TypeScriptFunctionImpl from this stub, and doIndexQualifiedName uses the stored overload flag to
 * decide whether the qualified name is indexed.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionStub;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class TypeScriptFunctionStubImpl extends TypeScriptFunctionStubBaseImpl<TypeScriptFunction> implements TypeScriptFunctionStub {

  private static final BooleanStructureElement IS_OVERLOAD_DECLARAION_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement IS_GENERATOR = new BooleanStructureElement();

  /**
   * Combines the inherited function flags with the two elements declared above; readFlag and
   * writeFlag find their bits through getFlagsStructure, so any element added here becomes part of
   * the stored flags.
   */
  private static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(JSFunctionStubBaseImpl.FLAGS_STRUCTURE,
                                                                           IS_OVERLOAD_DECLARAION_FLAG,
                                                                           IS_GENERATOR);

  public TypeScriptFunctionStubImpl(TypeScriptFunction function, StubElement parent) {
    super(function, parent, JSStubElementTypes.TYPESCRIPT_FUNCTION);

    // The flags are captured once, at stub creation, so isOverloadDeclaration and isGenerator
    // later answer from the stored bits without touching the function PSI.
    writeFlag(IS_OVERLOAD_DECLARAION_FLAG, function.isOverloadDeclaration());
    writeFlag(IS_GENERATOR, function.isGenerator());
  }

  public TypeScriptFunctionStubImpl(StubInputStream dataStream, StubElement parentStub) throws IOException {
    super(dataStream, parentStub, JSStubElementTypes.TYPESCRIPT_FUNCTION);
  }

  @Override
  public TypeScriptFunction createPsi() {
    return new TypeScriptFunctionImpl(this, JSStubElementTypes.TYPESCRIPT_FUNCTION);
  }

  @Override
  protected @NotNull FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  @Override
  protected boolean doIndexQualifiedName() {
    // For a top-level function written as two overload signatures plus one implementation, only
    // the implementation's stub passes this check, so the qualified name is indexed once rather
    // than once per signature.
    return TypeScriptPsiUtil.isTopLevelContainerMember(this) && !isOverloadDeclaration();
  }

  @Override
  public boolean isOverloadDeclaration() {
    return readFlag(IS_OVERLOAD_DECLARAION_FLAG);
  }

  @Override
  public boolean isGenerator() {
    return readFlag(IS_GENERATOR);
  }
}
