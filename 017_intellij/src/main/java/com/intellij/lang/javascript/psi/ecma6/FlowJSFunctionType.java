package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSFunction;

/** A Flow function type: (x: T) => R. */
public interface FlowJSFunctionType extends JSTypeDeclaration, JSFunction {
}
