/*
 * Simple right-hand-side statement whose DroolsParExpr child may be null.
 */
package com.intellij.plugins.drools.lang.psi;

import org.jetbrains.annotations.Nullable;

public interface DroolsInsertRhsStatement extends DroolsSimpleRhsStatement {
  @Nullable DroolsParExpr getParExpr();
}
