package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionExpression;

/** The stub of a TypeScript function expression. */
public interface TypeScriptFunctionExpressionStub extends JSFunctionExpressionStub<TypeScriptFunctionExpression> {
}
