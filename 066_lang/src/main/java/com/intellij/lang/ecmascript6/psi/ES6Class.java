/*
 * An ES6 class is both a stub-backed JavaScript class and an expression.
 */
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.ecmascript6.psi.stubs.ES6ClassStub;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;

public interface ES6Class extends JSClass<ES6ClassStub>, JSExpression {
}
