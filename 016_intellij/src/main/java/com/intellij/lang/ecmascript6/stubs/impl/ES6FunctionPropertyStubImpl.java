/*
 * Stores an ES6 function property as a stub with the FUNCTION_PROPERTY element type, built either
 * from its PSI element or read from a stub stream, and rebuilds an ES6FunctionPropertyImpl from
 * the stub with that same type.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.ecmascript6.psi.impl.ES6FunctionPropertyImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6FunctionPropertyStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSFunctionStubBaseImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

public class ES6FunctionPropertyStubImpl extends JSFunctionStubBaseImpl<ES6FunctionProperty> implements ES6FunctionPropertyStub<ES6FunctionProperty> {
  public ES6FunctionPropertyStubImpl(final ES6FunctionProperty function, StubElement parent) {
    super(function, parent, ES6ElementTypes.FUNCTION_PROPERTY);
  }

  public ES6FunctionPropertyStubImpl(final StubInputStream dataStream, StubElement parentStub) throws IOException {
    super(dataStream, parentStub, ES6ElementTypes.FUNCTION_PROPERTY);
  }

  @Override
  public ES6FunctionProperty createPsi() {
    return new ES6FunctionPropertyImpl(this, ES6ElementTypes.FUNCTION_PROPERTY);
  }

  /**
   * Returns true for every call and ignores both name and qualifiedName.
   */
  @Override
  protected boolean doIndexQualifiedName(String name, String qualifiedName) {
    return true;
  }
}
