/*
 * Stub for TypeScript function signatures, using the shared function stub base under the
 * FUNCTION_SIGNATURE element type. It never reports a signature as optional, and it always indexes
 * the qualified name.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionSignatureImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionSignatureStub;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

public class TypeScriptFunctionSignatureStubImpl extends JSFunctionStubBaseImpl<TypeScriptFunctionSignature>
  implements TypeScriptFunctionSignatureStub {

  public TypeScriptFunctionSignatureStubImpl(final TypeScriptFunctionSignature function, final StubElement parent) {
    super(function, parent, JSStubElementTypes.FUNCTION_SIGNATURE);
  }

  public TypeScriptFunctionSignatureStubImpl(final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    super(dataStream, parentStub, JSStubElementTypes.FUNCTION_SIGNATURE);
  }

  @Override
  public TypeScriptFunctionSignature createPsi() {
    // The element type passed here is the same one given to both constructors, so the PSI and the
    // stub agree on their type.
    return new TypeScriptFunctionSignatureImpl(this, JSStubElementTypes.FUNCTION_SIGNATURE);
  }

  @Override
  public boolean isOptional() {
    // This is a constant; no flag is stored or read for it.
    return false;
  }

  @Override
  protected boolean doIndexQualifiedName(final String packageName, final String name) {
    // Unlike the class, enum and alias stubs, this does not depend on an explicitly declared
    // namespace.
    return true;
  }
}
