// Stand-in for the host: a query expression (SQL language engine).
package com.intellij.sql.psi;

public interface SqlQueryExpression extends SqlExpression {
}
