package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSFunctionExpression;

/** A function expression or arrow function of TypeScript: a function expression that may declare type parameters and a this type. */
public interface TypeScriptFunctionExpression extends JSFunctionExpression, TypeScriptFunction {
}
