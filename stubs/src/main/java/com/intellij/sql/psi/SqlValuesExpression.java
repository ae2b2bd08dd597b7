// Stand-in for the host: SQL PSI: a VALUES list of rows (SQL language engine).
package com.intellij.sql.psi;

public interface SqlValuesExpression extends SqlExpression {
  /** The rows of the list, in order; this host's engine finds none. */
  default @org.jetbrains.annotations.NotNull com.intellij.util.containers.JBIterable<SqlExpression> getExpressions() {
    return com.intellij.util.containers.JBIterable.empty();
  }
}
