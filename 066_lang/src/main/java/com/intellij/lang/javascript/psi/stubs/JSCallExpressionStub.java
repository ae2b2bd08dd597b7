/*
 * Stub for a call expression that carries indexing data and records whether the call is a require
 * call.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSCallExpression;

public interface JSCallExpressionStub extends JSImplicitElementProviderStub<JSCallExpression> {

  boolean isRequireCall();
}
