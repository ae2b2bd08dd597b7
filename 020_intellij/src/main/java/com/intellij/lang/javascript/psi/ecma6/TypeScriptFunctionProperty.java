package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;

/** A method written in shorthand form in a TypeScript object literal, "name<T>(a: T): T {...}": a function property with types. */
public interface TypeScriptFunctionProperty extends ES6FunctionProperty, TypeScriptFunction {
}
