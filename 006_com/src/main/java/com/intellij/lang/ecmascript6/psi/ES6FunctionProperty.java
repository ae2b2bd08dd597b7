package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSFunctionProperty;

/** A method written in shorthand form in an object literal, "name() {...}": a function, and a property of the literal. */
public interface ES6FunctionProperty extends JSFunctionProperty {
}
