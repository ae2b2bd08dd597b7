package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;

/** The stub of an ECMAScript 6 class. */
public interface ES6ClassStub extends JSStubElement<ES6Class> {
  boolean isDeprecated();
}
