package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSFunction;

/** A method written in shorthand form in an object literal, "name() {...}". */
public interface ES6FunctionProperty extends JSFunction {
}
