/*
 * Stub for a literal expression that adds nothing beyond the indexing data of its base.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSLiteralExpression;

public interface JSLiteralExpressionStub extends JSImplicitElementProviderStub<JSLiteralExpression> {
}
