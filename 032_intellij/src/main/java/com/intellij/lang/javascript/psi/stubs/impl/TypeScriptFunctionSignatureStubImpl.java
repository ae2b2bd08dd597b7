/*
 * Stub for TypeScript function signatures: a thin subclass of the function stub base that fixes
 * the element type to FUNCTION_SIGNATURE for both construction paths and for the PSI it creates.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionSignatureImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionSignatureStub;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

public class TypeScriptFunctionSignatureStubImpl extends TypeScriptFunctionStubBaseImpl<TypeScriptFunctionSignature> implements
                                                                                                                     TypeScriptFunctionSignatureStub {
  /**
   * Both constructors pass the same element type, so stubs built from PSI and stubs read from a
   * stream carry the same type.
   */
  public TypeScriptFunctionSignatureStubImpl(final TypeScriptFunctionSignature function, final StubElement parent) {
    super(function, parent, JSStubElementTypes.FUNCTION_SIGNATURE);
  }

  public TypeScriptFunctionSignatureStubImpl(final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    super(dataStream, parentStub, JSStubElementTypes.FUNCTION_SIGNATURE);
  }

  @Override
  public TypeScriptFunctionSignature createPsi() {
    return new TypeScriptFunctionSignatureImpl(this, JSStubElementTypes.FUNCTION_SIGNATURE);
  }

  @Override
  public boolean isOptional() {
    return false;
  }

}
