/*
 * Stub for TypeScript function declarations that extends the base function flag layout with two
 * booleans: overload declaration and generator. The PSI constructor copies both values from the
 * function, and the stream constructor leaves them to the base, which reads flags through
 * getFlagsStructure. Overload declarations are kept out of the qualified-name index.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionStub;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class TypeScriptFunctionStubImpl extends JSFunctionStubBaseImpl<TypeScriptFunction> implements TypeScriptFunctionStub {
  private static final BooleanStructureElement IS_OVERLOAD_DECLARAION_FLAG;
  private static final BooleanStructureElement IS_GENERATOR;
  private static final FlagsStructure FLAGS_STRUCTURE;

  static {
    IS_OVERLOAD_DECLARAION_FLAG = new BooleanStructureElement();
    IS_GENERATOR = new BooleanStructureElement();
    // The new structure is built on the base FLAGS_STRUCTURE, so the inherited function flags stay
    // available next to the two added here.
    FLAGS_STRUCTURE = new FlagsStructure(JSFunctionStubBaseImpl.FLAGS_STRUCTURE, IS_OVERLOAD_DECLARAION_FLAG, IS_GENERATOR);
  }

  public TypeScriptFunctionStubImpl(final TypeScriptFunction function, final StubElement parent) {
    super(function, parent, JSStubElementTypes.TYPESCRIPT_FUNCTION);
    // Flag values come from the PSI only on this path; a stub read from a stream gets them back
    // from its stored flags.
    writeFlag(IS_OVERLOAD_DECLARAION_FLAG, function.isOverloadDeclaration());
    writeFlag(IS_GENERATOR, function.isGenerator());
  }

  public TypeScriptFunctionStubImpl(final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    super(dataStream, parentStub, JSStubElementTypes.TYPESCRIPT_FUNCTION);
  }

  public TypeScriptFunction createPsi() {
    return new TypeScriptFunctionImpl(this, JSStubElementTypes.TYPESCRIPT_FUNCTION);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    // Returning the extended structure is what lets writeFlag and readFlag address the two added
    // flags.
    return FLAGS_STRUCTURE;
  }

  @Override
  protected boolean doIndexQualifiedName(final String packageName, final String name) {
    // If a function has two overload headers and one implementation, only the stub whose overload
    // flag is false, the implementation, is indexed by qualified name.
    return !readFlag(IS_OVERLOAD_DECLARAION_FLAG);
  }

  public boolean isOverloadDeclaration() {
    return readFlag(IS_OVERLOAD_DECLARAION_FLAG);
  }

  public boolean isGenerator() {
    return readFlag(IS_GENERATOR);
  }
}
