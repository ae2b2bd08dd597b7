/*
 * Simple right-hand-side statement whose single expression may be null.
 */
package com.intellij.plugins.drools.lang.psi;

import org.jetbrains.annotations.Nullable;

public interface DroolsInsertLogicalRhsStatement extends DroolsSimpleRhsStatement {
  @Nullable DroolsExpression getExpression();
}
