// Stand-in for the host: a function call expression (SQL language engine).
package com.intellij.sql.psi;

import org.jetbrains.annotations.Nullable;
public interface SqlFunctionCallExpression extends SqlExpression {
  @Nullable SqlExpressionList getParameterList();

  /** The built-in function called, if the engine knows it; this host's engine knows none. */
  default @org.jetbrains.annotations.Nullable com.intellij.sql.dialects.BuiltinFunction getFunctionDefinition() {
    return null;
  }
}
