package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSFunction;

/** A declared decorator (decorator @name(params) { ... }): used as a decorator, it is called like a function. */
public interface ES6DecoratorDeclaration extends JSFunction {
}
