/*
 * Stub for a function expression, built on the shared function stub base with the
 * `FUNCTION_EXPRESSION` element type. One constructor captures data from existing PSI and another
 * rebuilds the stub from serialized input. `createPsi` turns the stub back into a PSI element.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.impl.JSFunctionExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSFunctionExpressionStub;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

public class JSFunctionExpressionStubImpl extends JSFunctionStubBaseImpl<JSFunctionExpression> implements JSFunctionExpressionStub {
  /**
   * Captures the function's data from its PSI during indexing, attached under the given parent
   * stub.
   */
  public JSFunctionExpressionStubImpl(final JSFunctionExpression fun, final StubElement parent) {
    super(fun, parent, JSStubElementTypes.FUNCTION_EXPRESSION);
  }

  /**
   * Reads the stub back from serialized stub data, and propagates an `IOException` if reading
   * fails.
   */
  public JSFunctionExpressionStubImpl(final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    super(dataStream, parentStub, JSStubElementTypes.FUNCTION_EXPRESSION);
  }

  /**
   * Returns a new `JSFunctionExpressionImpl` backed by this stub instead of the AST.
   */
  @Override
  public JSFunctionExpression createPsi() {
    return new JSFunctionExpressionImpl<JSFunctionExpression>(this, JSStubElementTypes.FUNCTION_EXPRESSION);
  }
}
