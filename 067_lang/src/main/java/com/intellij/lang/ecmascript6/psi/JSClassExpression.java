package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.ecmascript6.psi.stubs.ES6ClassStub;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;

/**
 * A class used in expression position, so it is both a class and an expression (an ES6 class, whose stub it shares).
 */
public interface JSClassExpression extends JSClass<ES6ClassStub>, JSExpression {
}
