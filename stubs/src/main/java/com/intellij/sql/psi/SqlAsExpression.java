// Stand-in for the host: an aliased expression (expr AS name) (SQL language engine).
package com.intellij.sql.psi;

public interface SqlAsExpression extends SqlExpression {

  /** The aliased expression. */
  default @org.jetbrains.annotations.Nullable SqlExpression getExpression() {
    return null;
  }
}
