/*
 * TypeScript variant of the function expression stub. It keeps all of the parent's data and flags,
 * but tags itself with the TypeScript function expression element type and builds TypeScript PSI.
 * It also limits which return types are stored: the shared TypeScript check must approve the
 * function and type before the parent produces the text.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionExpression;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionExpressionStub;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class TypeScriptFunctionExpressionStubImpl extends JSFunctionExpressionStubImpl<TypeScriptFunctionExpression> implements
                                                                                                                     TypeScriptFunctionExpressionStub {

  public TypeScriptFunctionExpressionStubImpl(final TypeScriptFunctionExpression function, final StubElement parent) {
    super(function, parent, JSStubElementTypes.TYPESCRIPT_FUNCTION_EXPRESSION);
  }

  public TypeScriptFunctionExpressionStubImpl(final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    // Goes through the protected constructor so the TypeScript element type is used instead of the
    // FUNCTION_EXPRESSION type that the public stream constructor passes.
    super(dataStream, parentStub, JSStubElementTypes.TYPESCRIPT_FUNCTION_EXPRESSION);
  }

  @Override
  public TypeScriptFunctionExpression createPsi() {
    return new TypeScriptFunctionExpressionImpl(this, JSStubElementTypes.TYPESCRIPT_FUNCTION_EXPRESSION);
  }

  @Override
  @Nullable
  protected StringRef getReturnTypeTextToSerialize(final TypeScriptFunctionExpression function, final JSType type) {
    // When the check fails, null is returned, so no return type text is stored in the stub.
    if (TypeScriptFunctionStubBaseImpl.needSerializeType(function, type)) {
      return super.getReturnTypeTextToSerialize(function, type);
    }
    return null;
  }
}
