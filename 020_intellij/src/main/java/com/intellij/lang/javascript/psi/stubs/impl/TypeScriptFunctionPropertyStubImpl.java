/*
 * Stub for a TypeScript function property; both constructors pass TYPESCRIPT_FUNCTION_PROPERTY to
 * JSFunctionStubBaseImpl, which holds and serializes the function data. createPsi wraps the stub
 * in a TypeScriptFunctionPropertyImpl, and the class also exposes it through the
 * ES6FunctionPropertyStub interface.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.ecmascript6.psi.stubs.ES6FunctionPropertyStub;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionProperty;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionPropertyImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

public class TypeScriptFunctionPropertyStubImpl extends JSFunctionStubBaseImpl<TypeScriptFunctionProperty> implements ES6FunctionPropertyStub<TypeScriptFunctionProperty> {
  public TypeScriptFunctionPropertyStubImpl(final TypeScriptFunctionProperty function, final StubElement parent) {
    super(function, parent, JSStubElementTypes.TYPESCRIPT_FUNCTION_PROPERTY);
  }

  public TypeScriptFunctionPropertyStubImpl(final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    super(dataStream, parentStub, JSStubElementTypes.TYPESCRIPT_FUNCTION_PROPERTY);
  }

  @Override
  public TypeScriptFunctionProperty createPsi() {
    return new TypeScriptFunctionPropertyImpl(this);
  }
}
