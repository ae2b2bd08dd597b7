package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSFunctionExpression;

/** The stub of a function expression: the function stub data and whether it is a shorthand arrow function. */
public interface JSFunctionExpressionStub<T extends JSFunctionExpression> extends JSFunctionStubBase<T> {
  boolean isShorthandArrowFunction();
}
