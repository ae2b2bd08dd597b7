/*
 * Stub for JavaScript function expressions, built either from the PSI element or from a stub input
 * stream, always under the FUNCTION_EXPRESSION element type. It narrows its base's
 * class-or-interface decision: a function expression that initializes a qualified named element is
 * recorded as NONE. Both inherited overloads cast their argument and route to that rule, so every
 * entry point applies the same check.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSFunctionExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSClassIndex;
import com.intellij.lang.javascript.psi.stubs.JSFunctionExpressionStub;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class JSFunctionExpressionStubImpl extends JSFunctionStubBaseImpl implements JSFunctionExpressionStub {

  public JSFunctionExpressionStubImpl(JSFunctionExpression function, StubElement parent) {
    super(function, parent, JSStubElementTypes.FUNCTION_EXPRESSION);
  }

  public JSFunctionExpressionStubImpl(StubInputStream dataStream, StubElement parentStub) throws IOException {
    super(dataStream, parentStub, JSStubElementTypes.FUNCTION_EXPRESSION);
  }

  @Override
  public JSFunctionExpression createPsi() {
    // The PSI created here is backed by this stub and uses the same element type the constructors
    // pass.
    return new JSFunctionExpressionImpl(this, JSStubElementTypes.FUNCTION_EXPRESSION);
  }

  @NotNull
  protected JSClassIndex.ClassOrInterface isClassOrInterface(JSFunctionExpression element) {
    JSQualifiedNamedElement initializedElement = JSStubBasedPsiTreeUtil.getInitializedElement(element);
    // A non-null result forces NONE whatever the base would decide; only when the lookup gives
    // null does the base rule run.
    if (initializedElement != null) {
      return JSClassIndex.ClassOrInterface.NONE;
    }
    return super.isClassOrInterface(element);
  }

  @NotNull
  @Override
  protected JSClassIndex.ClassOrInterface isClassOrInterface(JSFunction function) {
    // The cast requires the argument to be a function expression; any other JSFunction would throw
    // ClassCastException.
    return isClassOrInterface((JSFunctionExpression)function);
  }

  @NotNull
  @Override
  protected JSClassIndex.ClassOrInterface isClassOrInterface(JSQualifiedNamedElement element) {
    // Same routing for the qualified-name overload, so it too applies the initializer check before
    // the base rule.
    return isClassOrInterface((JSFunctionExpression)element);
  }
}
